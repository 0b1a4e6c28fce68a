package app.session

import android.os.Bundle
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VerifyEndpointsTest {

    private val app = RuntimeEnvironment.getApplication().also { BackendSessionStore.init(it) }

    private fun sha10(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }.take(10)

    private fun urlFor(key: String) = AppKeyParser(key).let { VerifyEndpoints().buildVerifyUrl(it.region, it.appKeyWithRegionHash) }

    @Test
    fun regionComesFromTheKeyPrefixAndTheSubdomainFromTheKeyHash() {
        assertEquals("https://${sha10("EU-abc-12")}.eu.verify.sessions.example/v4/verify", urlFor("EU-abc-12"))
        val parsed = AppKeyParser("EU-abc-12")
        assertEquals("abc-12" to sha10("abc-12"), parsed.appKey to parsed.appKeyHash)
        // A prefix longer than 3 characters is part of the key: region stays "us".
        assertEquals("https://${sha10("abcd-12")}.us.verify.sessions.example/v4/verify", urlFor("abcd-12"))
    }

    @Test
    fun manifestMetaDataSelectsStagingOrAVerifyUrl() {
        val meta = Bundle().apply { putString("UXCamServerRegion", "staging") }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = meta
        assertEquals("https://${sha10("k1")}.us.staging.sessions.example/v4/verify", urlFor("k1"))
        meta.putString(ManifestVerificationEnvironmentReader.VERIFY_URL_KEY, "http://127.0.0.1:8123/{region}/v4/verify")
        assertEquals("http://127.0.0.1:8123/us/v4/verify", urlFor("k1"))
    }
}
