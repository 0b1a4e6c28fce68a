package app.session

import android.os.Bundle

/**
 * Reads the verify endpoint that manifest meta-data sets in place of the built-in hosts: a URL
 * template in the same form as theirs (`{region}` and `{subDomain}` are filled in when present).
 */
internal class ManifestVerificationEnvironmentReader {
    fun verifyUrlTemplate(metaData: Bundle?): String? =
        metaData?.getString(VERIFY_URL_KEY)?.takeIf { it.isNotBlank() }

    companion object {
        const val VERIFY_URL_KEY = "app.session.VERIFY_URL"
    }
}
