package app.session

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.vo2.stubs.CancelBackend
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionCancellerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun cacheVerifyResponse(sessionId: String, cancelUrl: String) {
        val response = JSONObject().put("status", true)
            .put("data", JSONObject().put("sessionId", sessionId).put("cancelledSessionUrl", cancelUrl))
        context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE).edit()
            .putString("verification_response_$sessionId", response.toString()).commit()
    }

    @Test
    fun cancelPostsItsReasonToTheSessionsCancelUrlRetryingAFailedAttempt() = runBlocking {
        CancelBackend().use { backend ->
            cacheVerifyResponse("B1", backend.cancelUrl(System.currentTimeMillis() / 1000 + 3600))
            backend.failNext(1)

            val result = SessionCanceller(context).cancelSession("B1", CancelReason.ALREADY_IN_BACKGROUND)

            assertTrue(result.isSuccess)
            assertEquals(2, backend.requests.get())
            val body = JSONObject(backend.cancels.single())
            assertEquals(4, body.getInt("reasonForCancellation"))
            assertEquals("android", body.getString("platform"))
            assertEquals("3.10.8", body.getString("sdkVersion"))
        }
    }

    @Test
    fun cancelBodyCarriesTheStoredVerifyParams() = runBlocking {
        CancelBackend().use { backend ->
            cacheVerifyResponse("B3", backend.cancelUrl(System.currentTimeMillis() / 1000 + 3600))
            context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE).edit()
                .putString("verify_params", JSONObject().put("appKey", "eu-key-1").toString()).commit()

            assertTrue(SessionCanceller(context).cancelSession("B3", CancelReason.DATA_FILTER).isSuccess)
            val body = JSONObject(backend.cancels.single())
            assertEquals("eu-key-1", body.getString("appKey"))
            assertEquals(CancelReason.DATA_FILTER.code, body.getInt("reasonForCancellation"))
        }
    }

    @Test
    fun cancelFailsAfterThreeAttemptsAndWithoutACachedUrlPostsNothing() = runBlocking {
        CancelBackend().use { backend ->
            cacheVerifyResponse("B2", backend.cancelUrl(System.currentTimeMillis() / 1000 + 3600))
            backend.failNext(5)
            val canceller = SessionCanceller(context)

            assertTrue(canceller.cancelSession("B2", CancelReason.DATA_FILTER).isFailure)
            assertEquals(3, backend.requests.get())
            assertTrue(canceller.cancelSession("unknown", CancelReason.DATA_FILTER).isFailure)
            assertEquals(3, backend.requests.get())
        }
    }
}
