package com.vo2.garmin

import android.util.Base64
import com.facebook.react.bridge.ReactApplicationContext
import com.vo2.TestPromise
import com.vo2.stubs.AndroidKeyStoreProvider
import java.io.File
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GarminKeysModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val keys =
      GarminPackage().createNativeModules(ReactApplicationContext(app)).filterIsInstance<GarminKeysModule>().single()
  private val records = File(app.noBackupFilesDir, "garmin-keys-v1")
  private val secret = ByteArray(26) { (it * 7).toByte() }
  private val address = "AA:BB:CC:DD:EE:FF"

  @Before
  fun deviceKeyStore() {
    Security.removeProvider("AndroidKeyStore")
    Security.addProvider(AndroidKeyStoreProvider())
  }

  private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

  private fun load(user: String, address: String) = TestPromise().also { keys.load(user, address, it.promise) }

  private fun save(user: String, bytes: ByteArray) = TestPromise().also { keys.save(user, address, b64(bytes), it.promise) }

  @Test
  fun savesTheSecretEncryptedAndLoadsItForTheSamePairOnly() {
    assertNull(load("42", address).await())
    save("42", secret).await()

    val record = records.listFiles()!!.single().readBytes()
    assertEquals(55, record.size)
    assertFalse(String(record, Charsets.ISO_8859_1).contains(String(secret, Charsets.ISO_8859_1)))
    assertEquals(b64(secret), load("42", address.lowercase()).await())
    assertNull(load("43", address).await())
  }

  @Test
  fun aRecordAlteredOrMovedToAnotherPairAndMalformedInputAreRefused() {
    save("42", secret).await()
    val first = records.listFiles()!!.single()
    save("43", ByteArray(26)).await()
    val second = records.listFiles()!!.single { it != first }
    first.copyTo(second, overwrite = true)
    assertEquals("GARMIN_AUTH_STORAGE", load("43", address).also { it.await() }.errorCode)
    first.writeBytes(first.readBytes().also { it[30] = (it[30] + 1).toByte() })
    assertEquals("GARMIN_AUTH_STORAGE", load("42", address).also { it.await() }.errorCode)

    assertEquals("GARMIN_AUTH_STORAGE", save("42", ByteArray(25)).also { it.await() }.errorCode)
    assertEquals("GARMIN_AUTH_STORAGE", save("042", secret).also { it.await() }.errorCode)
  }

  @Test
  fun randomGivesFreshBytesWithinBounds() {
    val random = { count: Int -> TestPromise().also { keys.random(count, it.promise); it.await() } }
    val a = Base64.decode(random(16).value as String, Base64.NO_WRAP)
    assertEquals(16, a.size)
    assertNotEquals(b64(a), random(16).value)
    assertEquals(64, Base64.decode(random(64).value as String, Base64.NO_WRAP).size)
    assertEquals("GARMIN_AUTH_RANDOM", random(0).errorCode)
    assertEquals("GARMIN_AUTH_RANDOM", random(65).errorCode)
  }
}
