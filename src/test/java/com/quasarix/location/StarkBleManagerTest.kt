/*
 * Feeds hand-built notifications into StarkBleManager through the GATT callback that Robolectric
 * recorded for its connection. It checks what reaches the listener and what RideRecorder writes to
 * its gzip MessagePack ride file while a ride is open. Listener calls are checked only after the
 * main looper has been idled, and the ride file only after the finish callback has fired.
 */
package com.quasarix.location

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Looper
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.msgpack.core.MessagePack
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 19 without a bike: a notification reaches the listener and the ride recorder. */
@RunWith(RobolectricTestRunner::class)
class StarkBleManagerTest {

    @get:Rule val tmp = TemporaryFolder()

    /**
     * Takes Ints so that bytes above 0x7F can be written plainly; toByte keeps the low eight bits,
     * so 0xFF becomes -1.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun framesRouteToListenerAndRecorder() {
        val got = mutableListOf<Any>()
        val manager = StarkBleManager()
        manager.listener = object : StarkBleListener {
            override fun onStateChange(state: StarkState, msg: String?) {}
            override fun onSpeedUpdate(d: SpeedData) { got += d }
            override fun onTotalsUpdate(d: TotalsData) { got += d }
            override fun onConfigRead(type: Int, data: ByteArray) { got += type; got.addAll(data.toList()) }
        }
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        manager.connect(RuntimeEnvironment.getApplication(), device)
        // single() requires that connect opened exactly one GATT connection to the device.
        val gatt = shadowOf(device).bluetoothGatts.single()
        val callback = shadowOf(gatt).gattCallback
        // Calls the manager's callback as the bike would, passing the value through the
        // three-argument overload rather than setting it on the characteristic.
        fun notify(uuid: UUID, value: ByteArray) =
            callback.onCharacteristicChanged(gatt, BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0), value)

        // The finish callback may arrive on another thread, so the test uses a latch with a
        // ten-second wait instead of a plain check.
        val finished = CountDownLatch(1)
        var ride: File? = null
        RideRecorder.init(tmp.root)
        RideRecorder.onRideFinished = { _, f, _ -> ride = f; finished.countDown() }
        RideRecorder.startRide()
        // SPEED: f32 36.5 (0x42120000), u16 4660 (0x1234)
        notify(UUID_CHAR_SPEED, bytes(0x00, 0x00, 0x12, 0x42, 0x34, 0x12))
        RideRecorder.stopRide()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<Any>(SpeedData(36.5f, 4660)), got)
        assertTrue(finished.await(10, TimeUnit.SECONDS))
        // Clears the static hook so it cannot fire during later tests.
        RideRecorder.onRideFinished = null
        // Reads the file as a gzip stream of MessagePack arrays until none remain, then keeps the
        // single record whose first element is "s".
        val speed = MessagePack.newDefaultUnpacker(GZIPInputStream(ride!!.inputStream())).use { u ->
            generateSequence { if (u.hasNext()) u.unpackValue().asArrayValue().list() else null }.toList()
        }.single { it[0].asStringValue().asString() == "s" }
        assertEquals(36.5f, speed[2].asFloatValue().toFloat())
        assertEquals(4660, speed[3].asIntegerValue().toInt())

        // LIVE_TLV: speed, an unknown type 9 skipped, totals 12000 m / 500 Wh / 7 s / 3600 s
        got.clear()
        notify(UUID_CHAR_LIVE_TLV, bytes(
            1, 6, 0x00, 0x00, 0x12, 0x42, 0x34, 0x12,
            9, 1, 0xFF,
            5, 16, 0xE0, 0x2E, 0, 0, 0xF4, 0x01, 0, 0, 7, 0, 0, 0, 0x10, 0x0E, 0, 0))
        // VCU_CONFIG reply: type 2 (lock), then its payload
        notify(UUID_CHAR_VCU_CONFIG, bytes(2, 1, 1, 0x1E, 0, 0xD2, 0x04))
        shadowOf(Looper.getMainLooper()).idle()
        // The config reply reaches the listener as its first byte for the type and its remaining
        // bytes as data, and the type 9 record adds nothing.
        assertEquals(listOf<Any>(SpeedData(36.5f, 4660), TotalsData(12000, 500, 7, 3600), 2) +
            bytes(1, 1, 0x1E, 0, 0xD2, 0x04).toList(), got)
    }
}
