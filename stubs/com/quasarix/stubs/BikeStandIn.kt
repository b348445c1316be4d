// Stand-in for the rider's electric bike (its BLE VCU), for running the app under Robolectric; not part of the app.
package com.quasarix.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.quasarix.location.*
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadow.api.Shadow

/**
 * One bike: a Bluetooth device named [vin] at [address] on the phone's (shadowed) adapter, which
 * must be enabled first. Each `connectGatt` to it gives the app a GATT link that connects shortly
 * after (posted to the main looper) and serves one service, [UUID_SERVICE], with every
 * characteristic of the VCU, each with its CCCD. The link's MTU, discovery, reads and writes are
 * answered by Robolectric's `ShadowBluetoothGatt`; this class sits between it and the app's
 * callback, noting each CCCD the app enables ([subscribed]) and answering config frames.
 *
 * Frames are encoded here from the layouts of `StarkParser`'s KDoc table (functions `*Frame`
 * below), not by the app's parser.
 */
class BikeStandIn(val vin: String, address: String = "02:00:00:00:00:01") {

    companion object {
        // Config types of the VCU_CONFIG frames (StarkParser's KDoc table).
        const val MAP = 0x01
        const val LOCK = 0x02
        const val LOCK_SAVE = 0x03
        const val CHARGER = 0x04
    }

    private val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address)

    private val service = BluetoothGattService(UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        for (uuid in listOf(
            UUID_CHAR_SPEED, UUID_CHAR_THROTTLE, UUID_CHAR_IMU, UUID_CHAR_MAPS, UUID_CHAR_TOTALS,
            UUID_CHAR_ESTIMATIONS, UUID_CHAR_RACING, UUID_CHAR_STATUS, UUID_CHAR_BATT_SOC,
            UUID_CHAR_BATT_STATUS, UUID_CHAR_BATT_TEMPS, UUID_CHAR_BATT_PARAMS, UUID_CHAR_BATT_FW,
            UUID_CHAR_BATT_SIGS, UUID_CHAR_CHARGER, UUID_CHAR_VCU_VERS, UUID_CHAR_VCU_INFO,
            UUID_CHAR_INV_INFO, UUID_CHAR_INV_SIGS, UUID_CHAR_LIVE_TLV, UUID_CHAR_VCU_CONFIG
        )) {
            val c = BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
            c.addDescriptor(BluetoothGattDescriptor(UUID_CCCD,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            addCharacteristic(c)
        }
    }

    /** The firmware version ("major.minor.patch") the VCU versions characteristic reads as. */
    var firmware: String = "1.5.0"
        set(v) {
            field = v
            @Suppress("DEPRECATION")
            service.getCharacteristic(UUID_CHAR_VCU_VERS).value =
                frame { str(v); str("top-1"); str("bottom-1"); str("fwfs-1"); putInt(4711) }
        }

    /** Config payloads by type (layouts in StarkParser's table); writes replace them. */
    val config = mutableMapOf(
        MAP to byteArrayOf(2, 1, 80, 30),                              // map 2, curve 1, torque 80 %, regen 30 %
        LOCK to byteArrayOf(1, 1, 60, 0, 0xD2.toByte(), 0x04),         // on, PIN lock, 60 s, PIN 1234
        CHARGER to byteArrayOf(125, 0, 0xD0.toByte(), 0x07, 90)        // 12.5 A, 2000 W, 90 %
    )
    /** The lock payload persisted by the last LOCK_SAVE, null before any. */
    var savedLock: ByteArray? = null

    /** Characteristics whose CCCD the app enabled on the current link, in order. */
    val subscribed = mutableListOf<UUID>()

    /** The app's GATT client of the current link, and the app's callback behind it. */
    var gatt: BluetoothGatt? = null
        private set
    private var app: BluetoothGattCallback? = null

    /** Passes the shadow's answers on to the app, noting CCCD writes and answering config frames. */
    private val relay = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
            app!!.onConnectionStateChange(g, status, newState)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app!!.onMtuChanged(g, mtu, status)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app!!.onServicesDiscovered(g, status)
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            app!!.onCharacteristicRead(g, c, value, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            @Suppress("DEPRECATION")
            if (d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) subscribed += d.characteristic.uuid
            app!!.onDescriptorWrite(g, d, status)
        }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            val written = c.value
            app!!.onCharacteristicWrite(g, c, status)
            if (c.uuid == UUID_CHAR_VCU_CONFIG) answerConfig(written)
        }
    }

    init {
        firmware = firmware  // fills the versions characteristic through the setter
        shadowOf(device).setName(vin)
        shadowOf(device).setGattConnectionInterceptor { g ->
            gatt = g
            subscribed.clear()
            val sg = shadowOf(g)
            app = sg.gattCallback
            sg.setGattCallback(relay)
            sg.addDiscoverableService(service)
            Handler(Looper.getMainLooper()).post { g.connect() }
        }
    }

    /** Advertises the VIN: every scan running now sees it, and so does every later one. */
    fun advertise() {
        val scanner = Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner)
        @Suppress("DEPRECATION")
        val result = ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos())
        scanner.addScanResult(result)
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** Sends [value] as a notification of [uuid], if the app enabled that characteristic's notifications. */
    fun notify(uuid: UUID, value: ByteArray) {
        val g = gatt ?: return
        if (uuid in subscribed) app!!.onCharacteristicChanged(g, service.getCharacteristic(uuid), value)
    }

    /** Sends a LIVE_TLV frame of [records] (type to payload). */
    fun sendTlv(vararg records: Pair<Int, ByteArray>) =
        notify(UUID_CHAR_LIVE_TLV, records.fold(ByteArray(0)) { f, (t, p) -> f + byteArrayOf(t.toByte(), p.size.toByte()) + p })

    /** Drops the link as a failing radio does: DISCONNECTED with status 8 (connection timeout). */
    fun dropLink() {
        val g = gatt ?: return
        gatt = null
        subscribed.clear()
        app!!.onConnectionStateChange(g, 8, BluetoothProfile.STATE_DISCONNECTED)
    }

    /** Answers `[0x00, type]` (read) and `[0x01, type, payload…]` (write) with `[type, payload…]`. */
    private fun answerConfig(frame: ByteArray) {
        val type = frame[1].toInt()
        if (frame[0].toInt() == 1) {
            if (type == LOCK_SAVE) savedLock = config[LOCK] else config[type] = frame.copyOfRange(2, frame.size)
        }
        val replyType = if (type == LOCK_SAVE) LOCK else type
        val payload = config[replyType] ?: return
        notify(UUID_CHAR_VCU_CONFIG, byteArrayOf(replyType.toByte()) + payload)
    }
}

// ── Frame encoders, from StarkParser's KDoc table (little-endian, fields back to back) ──────────

private fun frame(fill: ByteBuffer.() -> Unit): ByteArray {
    val b = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN).apply(fill)
    return b.array().copyOf(b.position())
}
private fun ByteBuffer.u8(v: Int) { put(v.toByte()) }
private fun ByteBuffer.u16(v: Int) { putShort(v.toShort()) }
private fun ByteBuffer.str(s: String) { val b = s.toByteArray(); u8(b.size); put(b) }

fun speedFrame(kmh: Float, rpm: Int) = frame { putFloat(kmh); u16(rpm) }
fun throttleFrame(position: Int, iq: Int, id: Int) = frame { u16(position); u16(iq); u16(id) }
fun imuFrame(vararg axes: Int) = frame { axes.forEach { u16(it) } }
fun mapsFrame(index: Int) = frame { u8(index) }
fun totalsFrame(odoM: Int, wh: Int, airtimeS: Int, rideTimeS: Int) = frame { putInt(odoM); putInt(wh); putInt(airtimeS); putInt(rideTimeS) }
fun racingFrame(mode: Int, curve: Int, multiplier: Int, category: Int, expire: Int) =
    frame { u8(mode); u8(curve); u8(multiplier); u8(category); putInt(expire) }
fun statusFrame(misc: Int, indicator: Int, alert: Int, fault: Int, info: Int, update: Boolean) =
    frame { putInt(misc); putInt(indicator); putInt(alert); putInt(fault); putInt(info); u8(if (update) 1 else 0) }
fun socFrame(soc: Float, soh: Float, dcBus: Int) = frame { putFloat(soc); putFloat(soh); u16(dcBus) }
fun battStatusFrame(pos: Int, neg: Int) = frame { putInt(pos); putInt(neg) }
fun battTempsFrame(temps: IntArray, valid: Int, used: Int) = frame { u8(temps.size); temps.forEach { u8(it) }; u8(valid); u8(used) }
fun chargerFrame(reqA: Float, reportedA: Float, cellV: Int, maxA: Int, maxW: Int, maxSoc: Int, reqV: Int, reportedV: Int, status: Int, enabled: Boolean) =
    frame { putFloat(reqA); putFloat(reportedA); u16(cellV); u16(maxA); u16(maxW); u8(maxSoc); u16(reqV); u16(reportedV); u8(status); u8(if (enabled) 1 else 0) }
fun vcuInfoFrame(vararg fields: Int) = frame { fields.forEach { putInt(it) } }
fun invInfoFrame(faults: Int, status: Int, humidity: Int, mccBad: Int, logicFw: String, gateFw: String, hwVer: Int) =
    frame { putInt(faults); u16(status); u8(humidity); u16(mccBad); str(logicFw); str(gateFw); u8(hwVer) }
/** INV_SIGS: dcBus then iqRef, idRef, iq, id, vq, vd, each two bytes. */
fun invSigsFrame(vararg fields: Int) = frame { fields.forEach { u16(it) } }
