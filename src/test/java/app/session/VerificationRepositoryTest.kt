package app.session

import com.vo2.stubs.VerifyStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Verification of an app key against the verify stand-in, through the repository the SDK's start
 * builds (LazyEngineProvider: ContextBuilder + VerificationRepository2 on the lifecycle handler's parts).
 */
@RunWith(RobolectricTestRunner::class)
class VerificationRepositoryTest {
    private val server = VerifyStandIn()
    private val app = RuntimeEnvironment.getApplication().also {
        BackendSessionStore.init(it)
        shadowOf(it.packageManager).getInternalMutablePackageInfo(it.packageName).applicationInfo!!.metaData =
            android.os.Bundle().apply { putString(ManifestVerificationEnvironmentReader.VERIFY_URL_KEY, server.verifyUrl()) }
        // The device is online.
        val connectivity = it.getSystemService(android.net.ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also { caps ->
            shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }
    private val starter = ServiceContainer.getInstance().getLifecycleHandler()
    private val builder = ContextBuilder(app, starter.uxConfigRepository, starter.environmentProvider, FileNameProvider.getRootPath(true), null)
    private val repository = VerificationRepository2(app, starter.uxConfigRepository, starter.environmentProvider, contextBuilder = builder)

    @After fun stop() = server.close()

    private fun verify(key: String) = runBlocking {
        VerifySettingsContinuation(builder.buildVerificationContext(InternalValidationRequest()), repository, key).invoke()
    }

    @Test
    fun appKeyIsVerifiedIntoSettingsAndUploadTargets() {
        val result = verify("eu-key-1") as VerificationSuccess
        assertEquals("eu-key-1", server.requests.single()["appKey"])
        assertEquals(server.requests.single().size > 10, true)
        assertTrue(result.settings.recordingEnabled)
        // The new session's backend id comes from the response.
        assertEquals(result.rawResponse!!.getJSONObject("data").getString("sessionId"), result.settings.sessionId)
        assertEquals(3 to 4, result.settings.videoQuality to result.settings.logLevel)
        assertTrue(result.uploadTokens!!.cancelUrl!!.contains("expiresOn="))
        assertTrue(result.uploadTokens!!.expiresAt > System.currentTimeMillis())
    }

    @Test
    fun unauthorizedIsFinalAndServerErrorsFallBackToValidCachedSettings() {
        server.status = 401
        val denied = verify("key-2") as VerificationError
        assertEquals(ErrorKind.UNAUTHORIZED, denied.reason)
        assertFalse(denied.retryable)

        server.status = 200
        verify("key-2")
        server.status = 503
        val cached = verify("key-2") as VerificationSuccess
        assertTrue(cached.metadata.fallbackFromCache)
        assertEquals(null, cached.settings.sessionId)
    }
}
