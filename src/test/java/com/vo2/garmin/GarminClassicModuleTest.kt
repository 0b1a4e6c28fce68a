package com.vo2.garmin

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.util.Base64
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.vo2.TestPromise
import com.vo2.stubs.ShadowReactContext
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class GarminClassicModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val classic =
      GarminPackage().createNativeModules(ReactApplicationContext(app)).filterIsInstance<GarminClassicModule>().single()
  private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
  private val address = "00:11:22:AA:BB:CC"

  @Before
  fun radio() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    shadowOf(adapter).setEnabled(true)
    ShadowReactContext.EMITTED.clear()
  }

  private fun events(name: String) = ShadowReactContext.EMITTED.filter { it.name == name }.map { it.data as ReadableMap }

  /** Waits for an event that the link's own thread emits. */
  private fun awaitEvent(name: String): ReadableMap {
    val until = System.currentTimeMillis() + 5_000
    while (events(name).isEmpty()) {
      check(System.currentTimeMillis() < until) { "no $name" }
      Thread.sleep(10)
    }
    return events(name).single()
  }

  private fun watch() = ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName("Forerunner 965") }

  private fun found(device: BluetoothDevice) {
    app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (-60).toShort()))
    ShadowLooper.idleMainLooper()
  }

  /** The socket the module opens: Robolectric hands out one RFCOMM socket, with piped streams. */
  private fun link(): BluetoothSocket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.randomUUID())

  @Test
  fun listsBondedDevicesWhileTheRadioIsOn() {
    shadowOf(adapter).setBondedDevices(setOf(watch()))
    val bonded = TestPromise().also { classic.bondedDevices(it.promise) }.await() as ReadableArray
    assertEquals(address, bonded.getMap(0).getString("address"))
    assertEquals("Forerunner 965", bonded.getMap(0).getString("name"))

    shadowOf(adapter).setEnabled(false)
    assertEquals("DEVICE_BLUETOOTH", TestPromise().also { classic.bondedDevices(it.promise); it.await() }.errorCode)
  }

  @Test
  fun discoveryReportsFoundDevicesUntilStopped() {
    TestPromise().also { classic.startDiscovery("scan", it.promise) }.await()
    assertTrue(adapter.isDiscovering)
    found(watch())
    val device = events("GarminClassicFound").single()
    assertEquals("scan", device.getString("session"))
    assertEquals(address, device.getString("address"))
    assertEquals("Forerunner 965", device.getString("name"))
    assertEquals(-60, device.getInt("rssi"))

    classic.stopDiscovery("scan")
    ShadowLooper.idleMainLooper()
    assertFalse(adapter.isDiscovering)
    found(watch())
    assertEquals(1, events("GarminClassicFound").size)
  }

  @Test
  fun aScanStartedBehindAnotherStillSettlesAndTakesOver() {
    val first = TestPromise().also { classic.startDiscovery("first", it.promise) }
    val second = TestPromise().also { classic.startDiscovery("second", it.promise) }
    first.await()
    second.await()
    found(watch())
    assertEquals(listOf("second"), events("GarminClassicFound").map { it.getString("session") })
    ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS)
    assertFalse(adapter.isDiscovering)
  }

  @Test
  fun rfcommLinkCarriesBytesBothWaysAndClosesOnRequest() {
    TestPromise().also { classic.open(address, "link", it.promise) }.await()
    val socket = link()
    shadowOf(socket).inputStreamFeeder.apply { write(byteArrayOf(1, 2, 3)); flush() }
    val data = awaitEvent("GarminClassicData")
    assertEquals("link", data.getString("session"))
    assertEquals("AQID", data.getString("data"))

    TestPromise().also { classic.write("link", Base64.encodeToString(byteArrayOf(9, 8, 7), Base64.NO_WRAP), it.promise) }.await()
    assertEquals(listOf<Byte>(9, 8, 7), ByteArray(3).also { shadowOf(socket).outputStreamSink.read(it) }.toList())

    TestPromise().also { classic.close("link", it.promise) }.await()
    assertFalse(socket.isConnected)
    assertEquals("DEVICE_DISCONNECTED", TestPromise().also { classic.write("link", "AQ==", it.promise); it.await() }.errorCode)
    assertTrue(events("GarminClassicClosed").isEmpty())
  }

  @Test
  fun aPeerHangingUpClosesTheLinkWithAnEvent() {
    TestPromise().also { classic.open(address, "link", it.promise) }.await()
    val socket = link()
    shadowOf(socket).inputStreamFeeder.close()
    assertEquals("DEVICE_DISCONNECTED", awaitEvent("GarminClassicClosed").getString("data"))
    repeat(500) { if (socket.isConnected) Thread.sleep(10) } // the link thread closes it after the event
    assertEquals("DEVICE_DISCONNECTED", TestPromise().also { classic.write("link", "AQ==", it.promise); it.await() }.errorCode)
  }
}
