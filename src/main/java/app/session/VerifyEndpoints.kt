package app.session

import android.content.pm.PackageManager
import app.session.BackendSessionStore

/**
 * Builds v4 verify URLs for production vs staging backends.
 *
 * Manifest meta-data `UXCamServerRegion` selects the [ServerEnvironment]; a missing or
 * unknown value falls back to [ServerEnvironment.PRODUCTION]. A URL template in the meta-data that
 * [ManifestVerificationEnvironmentReader] reads replaces both. The caller's region code
 * fills the `{region}` placeholder, with "us" used when it is blank.
 */
internal class VerifyEndpoints {

    private val manifestReader = ManifestVerificationEnvironmentReader()

    private val endpointTemplates = mapOf(
        "production" to "https://{subDomain}.{region}.verify.sessions.example/v4/verify",
        "staging" to "https://{subDomain}.{region}.staging.sessions.example/v4/verify",
    )

    fun buildVerifyUrl(region: String, subDomain: String): String {
        var serverRegionName = ""
        var manifestTemplate: String? = null
        try {
            val context = BackendSessionStore.currentContext()
            val applicationInfo = context?.packageManager?.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val serverRegion = applicationInfo?.metaData?.getString("UXCamServerRegion")
            if (serverRegion != null) {
                serverRegionName = serverRegion
            }
            manifestTemplate = manifestReader.verifyUrlTemplate(applicationInfo?.metaData)
        } catch (e: PackageManager.NameNotFoundException) {
            // Without package info the default environment is used.
        }
        // Matching is exact and case-sensitive; an absent or unrecognised meta-data value falls
        // back to PRODUCTION.
        val environment = ServerEnvironment.values().firstOrNull { it.serverRegion == serverRegionName }
            ?: ServerEnvironment.PRODUCTION
        // The `!!` relies on PRODUCTION's serverRegion being a key in endpointTemplates.
        val template = manifestTemplate ?: endpointTemplates[environment.serverRegion]
            ?: endpointTemplates[ServerEnvironment.PRODUCTION.serverRegion]!!
        // A blank or whitespace-only region becomes "us".
        val resolvedRegion = if (region.isBlank()) "us" else region
        return template
            .replace("{region}", resolvedRegion, ignoreCase = false)
            .replace("{subDomain}", subDomain, ignoreCase = false)
    }
}
