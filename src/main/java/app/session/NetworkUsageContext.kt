/*
 * Groups a network type provider with an upload policy checker so both travel together.
 */
package app.session

internal class NetworkUsageContext(
    val networkProvider: NetworkTypeProvider,
    val dataUsageTracker: UploadPolicyChecker
)
