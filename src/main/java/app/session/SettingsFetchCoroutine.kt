/*
 * Invoking it runs PlanExecutor's default plan on the stored SessionStopper, passing tag as
 * crashLog.
 */
package app.session

internal class SettingsFetchCoroutine(
    private val store: SessionStopper
) {
    private val tag = ""

    suspend operator fun invoke() {
        PlanExecutor.executePlanWithDefaults(store, crashLog = tag)
    }
}
