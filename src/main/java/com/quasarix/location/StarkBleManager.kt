/*
 * Drives one BLE GATT session with the bike's VCU: connect, MTU request, service discovery, a
 * firmware-version read, then a serialised run of CCCD writes that turns on telemetry
 * notifications. GATT callbacks feed onCharRead and onCharNotification, which send config frames
 * to the listener and everything else through dispatchNotification. There StarkParser decodes each
 * payload, and results go to RideRecorder, the listener and the combined telemetry callback. The
 * parsed firmware version decides, through useTlv, whether one TLV live-data characteristic or
 * five separate ones are subscribed. Shared fields (gatt, the CCCD queue, cached telemetry,
 * reconnect state) tie the steps together, and an unexpected disconnect reconnects to the last
 * device unless disconnect or close cleared it.
 */
package com.quasarix.location

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.LinkedList
import java.util.UUID

/**
 * GATT UUIDs of the bike's VCU. One service holds every characteristic; all share the 128-bit base
 * 5a4bXXXX-8f1e-4c2d-9b7a-3e5d6c4b2a10, with the characteristic number in the 3rd and 4th bytes
 * (0x0000 is the service). The payload layout of each characteristic is in [StarkParser].
 */
val UUID_SERVICE: UUID          = UUID.fromString("5a4b0000-8f1e-4c2d-9b7a-3e5d6c4b2a10")
val UUID_CHAR_SPEED: UUID       = UUID.fromString("5a4b0001-8f1e-4c2d-9b7a-3e5d6c4b2a10")
val UUID_CHAR_THROTTLE: UUID    = UUID.fromString("5a4b0002-8f1e-4c2d-9b7a-3e5d6c4b2a10")
val UUID_CHAR_IMU: UUID         = UUID.fromString("5a4b0003-8f1e-4c2d-9b7a-3e5d6c4b2a10")
val UUID_CHAR_MAPS: UUID        = UUID.fromString("5a4b0004-8f1e-4c2d-9b7a-3e5d6c4b2a10")
val UUID_CHAR_TOTALS: UUID      = UUID.fromString("5a4b0005-8f1e-4c2d-9b7a-3e5d6c4b2a10")
val UUID_CHAR_ESTIMATIONS: UUID = UUID.fromString("5a4b0006-8f1e-4c2d-9b7a-3e5d6c4b2a10")
val UUID_CHAR_RACING: UUID      = UUID.fromString("5a4b0007-8f1e-4c2d-9b7a-3e5d6c4b2a10")
val UUID_CHAR_STATUS: UUID      = UUID.fromString("5a4b0008-8f1e-4c2d-9b7a-3e5d6c4b2a10")
val UUID_CHAR_BATT_SOC: UUID    = UUID.fromString("5a4b0009-8f1e-4c2d-9b7a-3e5d6c4b2a10")
val UUID_CHAR_BATT_STATUS: UUID = UUID.fromString("5a4b000a-8f1e-4c2d-9b7a-3e5d6c4b2a10")
val UUID_CHAR_BATT_TEMPS: UUID  = UUID.fromString("5a4b000b-8f1e-4c2d-9b7a-3e5d6c4b2a10")
val UUID_CHAR_BATT_PARAMS: UUID = UUID.fromString("5a4b000c-8f1e-4c2d-9b7a-3e5d6c4b2a10")
val UUID_CHAR_BATT_FW: UUID     = UUID.fromString("5a4b000d-8f1e-4c2d-9b7a-3e5d6c4b2a10")
val UUID_CHAR_BATT_SIGS: UUID   = UUID.fromString("5a4b000e-8f1e-4c2d-9b7a-3e5d6c4b2a10")
val UUID_CHAR_CHARGER: UUID     = UUID.fromString("5a4b000f-8f1e-4c2d-9b7a-3e5d6c4b2a10")
val UUID_CHAR_VCU_VERS: UUID    = UUID.fromString("5a4b0010-8f1e-4c2d-9b7a-3e5d6c4b2a10")
val UUID_CHAR_VCU_INFO: UUID    = UUID.fromString("5a4b0011-8f1e-4c2d-9b7a-3e5d6c4b2a10")
val UUID_CHAR_INV_INFO: UUID    = UUID.fromString("5a4b0012-8f1e-4c2d-9b7a-3e5d6c4b2a10")
val UUID_CHAR_INV_SIGS: UUID    = UUID.fromString("5a4b0013-8f1e-4c2d-9b7a-3e5d6c4b2a10")
val UUID_CHAR_LIVE_TLV: UUID    = UUID.fromString("5a4b0014-8f1e-4c2d-9b7a-3e5d6c4b2a10")
val UUID_CHAR_VCU_CONFIG: UUID  = UUID.fromString("5a4b0015-8f1e-4c2d-9b7a-3e5d6c4b2a10")

/** The standard Client Characteristic Configuration descriptor (0x2902). */
val UUID_CCCD: UUID             = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * Manages the BLE GATT connection to the bike's VCU.
 *
 * Responsibilities:
 *  - Scan and connect to the VCU GATT service.
 *  - Subscribe to all telemetry characteristics.
 *  - Subscribe to the VCU config characteristic for config read/write.
 *  - Request a firmware version read **before** subscribing to telemetry,
 *    so the subscription set can depend on the firmware version.
 *  - Parse each notification via [StarkParser] and forward results to a
 *    [StarkBleListener] on the main looper.
 *
 * Usage:
 * ```kotlin
 * val mgr = StarkBleManager()
 * mgr.listener = object : StarkBleListener { ... }
 * mgr.connect(context, bluetoothDevice)
 * // later:
 * mgr.disconnect()
 * ```
 */
class StarkBleManager {

    /**
     * Holds only the log tag shared by every log call in the class.
     */
    companion object {
        private const val TAG = "StarkBLE"
    }

    // -----------------------------------------------------------------------
    // Public API
    // -----------------------------------------------------------------------

    private val mainHandler = Handler(Looper.getMainLooper())
    
    /**
     * Receives the combined battery, odometer and speed snapshot built by fireTelemetry; it is
     * invoked on the main looper and only after both battery and odometer values have arrived.
     */
    var telemetryCallback: StarkTelemetryCallback? = null

    /**
     * Minus one marks "not yet received"; fireTelemetry stays silent until the battery SOC and
     * odometer branches have both replaced their sentinels.
     */
    private var latestBatterySoc: Int = -1
    private var latestOdoM: Long = -1L
    /**
     * Speed has no sentinel, so a snapshot can carry 0.0 when SOC and odometer arrive before any
     * speed frame.
     */
    private var latestSpeedKmh: Double = 0.0

    /**
     * Called after each SOC, odometer or speed update. For example, a speed frame before any
     * odometer frame does nothing, but once SOC 80 and odometer 12000 are cached, every later
     * update posts (80, 12000, speed).
     */
    private fun fireTelemetry() {
        // The callback is captured before posting, so the posted call still runs even if the field
        // is cleared in the meantime.
        val cb = telemetryCallback ?: return
        if (latestBatterySoc < 0 || latestOdoM < 0L) return
        mainHandler.post { cb.onTelemetry(latestBatterySoc, latestOdoM, latestSpeedKmh) }
    }

    /**
     * Every listener method is called through mainHandler.post, so implementations run on the main
     * thread; a null listener silently drops updates.
     */
    var listener: StarkBleListener? = null
    /**
     * Written only through setState; the write is immediate on the calling thread, while the
     * matching listener notification is posted later.
     */
    var state: StarkState = StarkState.DISCONNECTED
        private set

    // -----------------------------------------------------------------------
    // Private helpers
    // -----------------------------------------------------------------------


    private var gatt: BluetoothGatt? = null

    /**
     * Parsed firmware version, set once the VCU versions characteristic
     * is decoded.  All three default to 0 until the read completes; [useTlv] checks
     * these fields against the minimum firmware supporting the TLV live-data characteristic.
     */
    private var fwMajor: Int = 0
    private var fwMinor: Int = 0
    private var fwPatch: Int = 0

    /**
     * Last connected device, used for auto-reconnect after an unexpected disconnect.
     * Null if disconnected intentionally or never connected.
     */
    private var lastDevice: BluetoothDevice? = null
    /**
     * Always stores an application context, taken from connect or from the main activity instance
     * in startAutoConnectScan. The reconnect and scan paths need both it and lastDevice to be
     * non-null.
     */
    internal var lastContext: Context? = null
    /**
     * Ensures at most one reconnect timer is outstanding; connect resets it so a manual connect
     * does not inherit a stale pending flag.
     */
    private var reconnectPending = false

    /** CCCD write queue. Android allows one pending descriptor write at a time. */
    private val pendingCccds = LinkedList<UUID>()

    /**
     * Guards against overlapping descriptor writes. Set to true before writeDescriptor(),
     * cleared in onDescriptorWrite callback.
     */
    private var writingCccd = false

    // -----------------------------------------------------------------------
    // GATT callbacks
    // -----------------------------------------------------------------------

    private val gattCallback = object : BluetoothGattCallback() {

        // Any newState other than STATE_CONNECTED is treated as a disconnect. Such a disconnect
        // closes the client, clears gatt and asks scheduleReconnect to retry, which does nothing
        // after disconnect or close has cleared lastDevice.
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            Log.d(TAG, "onConnectionStateChange: status=$status, newState=$newState (CONNECTED=${BluetoothProfile.STATE_CONNECTED}, DISCONNECTED=${BluetoothProfile.STATE_DISCONNECTED})")
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "STATE_CONNECTED reached, requesting MTU=247")
                setState(StarkState.CONNECTED, "Connected, requesting MTU…")
                // Discovery is started from onMtuChanged, so this request is the only thing that
                // moves a fresh connection forward.
                g.requestMtu(247)
            } else {
                Log.e(TAG, "Disconnected: status=$status (0=success, 19=timeout, 22=remote closed, others=error)")
                setState(StarkState.DISCONNECTED, "Disconnected (status=$status)")
                // Closing here, and nulling gatt next, makes the delayed discovery lambdas and
                // writeCharacteristic see that the session is gone.
                g.close()
                gatt = null
                scheduleReconnect()
            }
        }

        // Discovery proceeds whether or not the MTU request succeeded; a failure is only logged.
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            Log.d(TAG, "onMtuChanged: mtu=$mtu, status=$status")
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "MTU request failed with status=$status")
            }
            setState(StarkState.DISCOVERING, "Discovering services…")
            // Query services after a 600ms delay, only if the session is still open.
            mainHandler.postDelayed({
                if (gatt != null) {
                    g.discoverServices()
                    Log.d(TAG, "discoverServices() called")
                }
            }, 600)
        }

        // A non-success status ends setup in ERROR with no retry or reconnect; only an empty but
        // successful result is retried.
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            Log.d(TAG, "onServicesDiscovered: status=$status (0=success)")
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Service discovery failed: $status")
                setState(StarkState.ERROR, "Service discovery failed: $status")
                return
            }
            val servicesList = g.services
            Log.d(TAG, "Found ${servicesList.size} services:")
            servicesList.forEach { svc ->
                Log.d(TAG, "  Service: ${svc.uuid} (${svc.characteristics.size} characteristics)")
            }
            // An empty list is retried after 1.5 s with the same gatt-still-open guard as the
            // first discovery call, and it is retried again each time the list comes back empty.
            if (servicesList.isEmpty()) {
                Log.w(TAG, "Empty service list — retrying discoverServices in 1500ms")
                mainHandler.postDelayed({
                    if (gatt != null) {
                        g.discoverServices()
                        Log.d(TAG, "discoverServices() retry called")
                    }
                }, 1500)
                return
            }
            // READY here means services are known; the state becomes RUNNING only when
            // subscribeToTelemetry runs after the version read.
            setState(StarkState.READY, "Services discovered, subscribing…")
            // Continues the chain: the version read result leads to subscribeToTelemetry via
            // dispatchNotification, or readVcuVersions subscribes at once when the characteristic
            // is absent.
            readVcuVersions(g)
        }

        /** Handles read callbacks on API < 33 (old onCharacteristicRead without explicit value). */
        override fun onCharacteristicRead(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            // On older APIs the payload is only on the characteristic object; a null value drops
            // the callback without reaching onCharRead.
            @Suppress("DEPRECATION")
            val raw = characteristic.value ?: return
            onCharRead(characteristic.uuid, raw)
        }

        /** Handles read callbacks on API 33+ (new variant with explicit value param). */
        override fun onCharacteristicRead(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) {
            // The status argument is not checked, so the received value is dispatched whatever the
            // read status.
            onCharRead(characteristic.uuid, value)
        }

        /** Handles notifications on API < 33 (old onCharacteristicChanged without explicit value). */
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            @Suppress("DEPRECATION")
            val raw = characteristic.value ?: return
            onCharNotification(characteristic.uuid, raw)
        }

        /** Handles notifications on API 33+ (new variant with explicit value param). */
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            // Both notification overloads converge on onCharNotification, so routing logic lives
            // in one place regardless of API level.
            onCharNotification(characteristic.uuid, value)
        }

        /** Advance the sequential CCCD write queue after each descriptor write completes. */
        override fun onDescriptorWrite(
            g: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            // Clears the in-flight flag whatever the write status, so a failed descriptor write
            // still lets the queue move on to the next UUID.
            writingCccd = false
            drainCccdQueue(g)
        }

        /** Acknowledges write-characteristic calls; no action required. */
        @Suppress("EmptyFunctionBlock")
        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) { /* no action */ }
    }

    // -----------------------------------------------------------------------
    // TLV dispatch
    // -----------------------------------------------------------------------

    /**
     * True when the connected firmware supports TLV live-data encoding
     * (1.4.1 or newer).  Older VCUs fall back to per-characteristic notifications.
     */
    private val useTlv: Boolean
        get() = fwMajor > 1 || fwMajor == 1 && fwMinor > 4 || fwMajor == 1 && fwMinor == 4 && fwPatch >= 1

    // -----------------------------------------------------------------------
    // Connection management
    // -----------------------------------------------------------------------

    /**
     * Connects directly to [device] using the supplied [context].
     *
     * Typically the caller obtains [BluetoothDevice] from a scan callback.
     */
    fun connect(context: Context, device: BluetoothDevice) {
        // Each call starts a fresh session, so calling it while connected replaces the current
        // client.
        Log.d(TAG, "connect() called for device: ${device.name} (${device.address})")
        lastDevice    = device
        lastContext   = context.applicationContext
        // A manual connect takes over from any scheduled reconnect; that timer still fires but
        // connects only if lastDevice is set.
        reconnectPending = false
        setState(StarkState.CONNECTING, "Connecting to ${device.name ?: device.address}…")
        // Closes any previous client first so only one GATT session exists and its callbacks stop
        // reaching shared state.
        gatt?.close()
        // autoConnect is false, so this is a direct connection attempt to the given device.
        gatt = device.connectGatt(context, false, gattCallback)
        Log.d(TAG, "connectGatt() initiated")
    }

    /** Disconnects the current GATT session gracefully. */
    fun disconnect() {
        // Clearing lastDevice before disconnecting makes the resulting disconnect callback skip
        // scheduleReconnect, and it also cancels a reconnect timer already waiting.
        lastDevice  = null   // intentional disconnect — do not auto-reconnect
        lastContext  = null
        gatt?.disconnect()
    }

    /** Closes the GATT client and releases all resources. Call from lifecycle onDestroy. */
    fun close() {
        // Unlike disconnect, this closes and nulls the client immediately and sets DISCONNECTED
        // itself rather than waiting for a state callback.
        lastDevice  = null   // intentional close — do not auto-reconnect
        lastContext  = null
        gatt?.close()
        gatt = null
        setState(StarkState.DISCONNECTED, "Closed")
    }

    /**
     * Schedules a reconnect 500 ms after an unexpected disconnection.
     * No-op if the disconnect was intentional (lastDevice == null) or if a
     * reconnect is already pending.
     */
    private fun scheduleReconnect() {
        // The device and context are captured now, so the timer reconnects to the same device even
        // if another scan later changes lastContext.
        val device = lastDevice  ?: return
        val context  = lastContext   ?: return
        if (reconnectPending) return
        reconnectPending = true
        Log.i(TAG, "Reconnect scheduled in 500ms…")
        // The 500 ms delay runs on the main looper; the lastDevice check inside means disconnect
        // or close during the wait cancels the reconnect.
        mainHandler.postDelayed({
            reconnectPending = false
            if (lastDevice != null) {
                Log.i(TAG, "Auto-reconnecting to ${device.name}…")
                connect(context, device)
            }
        }, 500)
    }

    /**
     * onStateChange is invoked once with CONNECTING; later state changes reach callers only
     * through the listener. A missing LE scanner returns without touching state.
     */
    fun startAutoConnectScan(adapter: BluetoothAdapter, vin: String, onStateChange: (StarkState) -> Unit) {
        val scanner = adapter.bluetoothLeScanner ?: return
        setState(StarkState.CONNECTING, "Scanning for $vin…")
        onStateChange(StarkState.CONNECTING)
        // Connects to the first advertised device whose name contains the VIN.
        val cb: ScanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Devices that advertise no name are skipped, so the VIN match relies entirely on
                // the advertised name containing the given text.
                val name = result.device.name ?: return
                if (!name.contains(vin)) return
                // Scanning stops at the first match, so only one device is ever chosen per scan.
                scanner.stopScan(this)
                // Uses the context set just before startScan; if no main activity instance
                // existed, the match stops the scan but does not connect.
                val context = lastContext ?: return
                connect(context, result.device)
            }
        }
        this.lastContext = StarkActivity.mainActivityInstance?.applicationContext
        // The scan runs until a match or the 30 s timer; stopping a scan that a match already
        // stopped is harmless.
        scanner.startScan(cb)
        // Auto-stop scan after 30 seconds
        mainHandler.postDelayed({ scanner.stopScan(cb) }, 30000)
    }

    // -----------------------------------------------------------------------
    // Config read / write
    // -----------------------------------------------------------------------

    /**
     * Requests a config read for the given [configType].
     *
     * The response is delivered asynchronously via [StarkBleListener.onConfigRead].
     */
    fun readConfig(configType: Int) {
        // Frame is [0x00, type]; configType is cut to its low byte, so 300 is sent as 44.
        val b = byteArrayOf(0x00, configType.toByte())
        writeCharacteristic(UUID_CHAR_VCU_CONFIG, b)
    }

    /**
     * Writes a config frame to the VCU.
     *
     * @param configType Config type byte sent after the write header.
     * @param data       Raw config bytes appended to the frame.
     */
    fun writeConfig(configType: Int, data: ByteArray) {
        // Frame is [0x01, type] followed by data, for example type 5 with data {0x0A} becomes
        // {0x01, 0x05, 0x0A}. The answer arrives later as a notification on the config
        // characteristic.
        val b = byteArrayOf(0x01, configType.toByte()) + data
        writeCharacteristic(UUID_CHAR_VCU_CONFIG, b)
    }

    // -----------------------------------------------------------------------
    // Private GATT helpers
    // -----------------------------------------------------------------------

    /**
     * Reads the VCU versions characteristic before subscribing to telemetry so
     * that the firmware version is known when choosing the subscriptions.
     * Falls back to [subscribeToTelemetry] immediately if the characteristic is
     * absent.
     */
    private fun readVcuVersions(g: BluetoothGatt) {
        Log.d(TAG, "readVcuVersions() called")
        // Searches every discovered service, since the versions characteristic is looked up by
        // UUID alone.
        val char = findChar(g, UUID_CHAR_VCU_VERS)
        if (char != null) {
            Log.d(TAG, "VCU versions characteristic found, reading")
            g.setCharacteristicNotification(char, true)  // enable before read-trigger
            // The result returns through onCharacteristicRead to onCharRead, whose versions branch
            // schedules subscribeToTelemetry.
            g.readCharacteristic(char)
            // Subscription continues in onCharRead → subscribeToTelemetry
        } else {
            Log.w(TAG, "VCU versions characteristic not found, skipping straight to telemetry")
            // With no version read, fwMajor, fwMinor and fwPatch keep their values, 0.0.0 on a new
            // instance, so useTlv is false and the separate live characteristics are chosen.
            subscribeToTelemetry()
        }
    }

    /** Dispatches GATT read responses — routes VCU versions, then subscribes to telemetry. */
    private fun onCharRead(uuid: UUID, value: ByteArray) {
        // Only the versions characteristic is expected here; any other read is logged and ignored.
        Log.d(TAG, "onCharRead: uuid=$uuid, valueSize=${value.size}")
        when (uuid) {
            UUID_CHAR_VCU_VERS -> {
                Log.d(TAG, "VCU versions received")
                try {
                    // Reuses the notification decoder so version parsing and the follow-up
                    // subscription live in one branch for both reads and notifications.
                    dispatchNotification(uuid, value)
                } catch (e: Exception) {
                    Log.e(TAG, "Error dispatching VCU versions: ${e.message}")
                }
            }
            else -> {
                Log.w(TAG, "Unexpected characteristic read: $uuid")
            }
        }
    }

    /** Dispatches telemetry notifications and routes them to the listener. */
    private fun onCharNotification(uuid: UUID, value: ByteArray) {
        Log.d(TAG, "onCharNotification: uuid=$uuid, valueSize=${value.size}")
        when (uuid) {
            UUID_CHAR_VCU_CONFIG -> {
                Log.d(TAG, "Config response received")
                // An empty config frame is dropped, since the first byte is needed as the type.
                if (value.isEmpty()) return
                // Masking with 0xFF reads the type as unsigned, so byte 0xFE becomes 254 instead
                // of -2.
                val type = value[0].toInt() and 0xFF
                // The rest of the frame becomes the payload; a one-byte frame yields an empty
                // array.
                val data = value.copyOfRange(1, value.size)
                mainHandler.post { listener?.onConfigRead(type, data) }
            }
            else -> {
                Log.v(TAG, "Dispatching telemetry notification: $uuid")
                // Every other UUID, including unknown ones, goes to dispatchNotification, which
                // ignores UUIDs it does not list.
                dispatchNotification(uuid, value)
            }
        }
    }

    /**
     * Parses and routes a single simple (non-config) GATT notification value.
     *
     * Called from [onCharRead] and [onCharNotification].  Config frames must be
     * handled separately before calling this method.
     */
    private fun dispatchNotification(uuid: UUID, value: ByteArray) {
        // Any exception from a parser or a recorder call drops that one payload and logs nothing;
        // later notifications are unaffected.
        try {
            when (uuid) {
                // Speed updates the cached speed and may fire the combined telemetry callback
                // before the ride recorder and listener are notified.
                UUID_CHAR_SPEED           -> { val d = StarkParser.parseSpeed(value)           ; latestSpeedKmh = d.speedKmh.toDouble(); fireTelemetry(); RideRecorder.addSpeed(d.speedKmh, d.motorRpm); mainHandler.post { listener?.onSpeedUpdate(d) } }
                UUID_CHAR_THROTTLE        -> mainHandler.post { listener?.onThrottleUpdate(StarkParser.parseThrottle(value)) }
                UUID_CHAR_IMU             -> {
                    val d = StarkParser.parseImu(value)
                    // IMU samples go to the recorder synchronously on the callback thread, while
                    // the listener copy is posted to the main looper.
                    RideRecorder.addImuWithRateMeasurement(d.accelX, d.accelY, d.accelZ, d.gyroX, d.gyroY, d.gyroZ)
                    mainHandler.post { listener?.onImuUpdate(d) }
                }
                UUID_CHAR_MAPS            -> mainHandler.post { listener?.onMapsUpdate(StarkParser.parseMaps(value)) }
                // The odometer value fills one of the two slots that fireTelemetry waits for.
                UUID_CHAR_TOTALS          -> { val d = StarkParser.parseTotals(value)         ; latestOdoM = d.odoM; fireTelemetry(); RideRecorder.addTotals(d.odoM, d.whTotal, d.airtimeS, d.rideTimeS); mainHandler.post { listener?.onTotalsUpdate(d) } }
                UUID_CHAR_ESTIMATIONS     -> { val d = StarkParser.parseEstimations(value)   ; RideRecorder.addMotorW(d.motorW); mainHandler.post { listener?.onEstimationsUpdate(d) } }
                UUID_CHAR_RACING          -> mainHandler.post { listener?.onRacingUpdate(StarkParser.parseRacing(value)) }
                UUID_CHAR_STATUS          -> mainHandler.post { listener?.onStatusBitsUpdate(StarkParser.parseStatusBits(value)) }
                // SOC is converted with toInt for the cache, while the recorder and listener
                // receive the parsed value unchanged.
                UUID_CHAR_BATT_SOC        -> { val d = StarkParser.parseBatterySoc(value)     ; latestBatterySoc = d.soc.toInt(); fireTelemetry(); RideRecorder.addBattery(d.soc); mainHandler.post { listener?.onBatterySocUpdate(d) } }
                UUID_CHAR_BATT_STATUS     -> mainHandler.post { listener?.onBatteryStatusUpdate(StarkParser.parseBatteryStatus(value)) }
                UUID_CHAR_BATT_TEMPS      -> mainHandler.post { listener?.onBatteryTempsUpdate(StarkParser.parseBatteryTemps(value)) }
                UUID_CHAR_BATT_PARAMS     -> mainHandler.post { listener?.onBatteryParamsUpdate(StarkParser.parseBatteryParams(value)) }
                UUID_CHAR_BATT_FW         -> mainHandler.post { listener?.onBatteryFwUpdate(StarkParser.parseBatteryFw(value)) }
                UUID_CHAR_BATT_SIGS       -> mainHandler.post { listener?.onBatterySignalsUpdate(StarkParser.parseBatterySignals(value)) }
                UUID_CHAR_CHARGER         -> mainHandler.post { listener?.onChargerUpdate(StarkParser.parseCharger(value)) }
                UUID_CHAR_VCU_VERS        -> {
                    // A version frame arriving as a notification also lands here and schedules
                    // another subscription pass.
                    val d = StarkParser.parseVcuVersions(value)
                    // Parse "major.minor.patch" from the pic_version string.
                    val parts = d.picVersion.split(".")
                    // Missing or non-numeric parts become 0; for example "1.4.2" gives 1, 4, 2,
                    // and "1.4" gives 1, 4, 0.
                    fwMajor = parts.getOrNull(0)?.toIntOrNull() ?: 0
                    fwMinor = parts.getOrNull(1)?.toIntOrNull() ?: 0
                    fwPatch = parts.getOrNull(2)?.toIntOrNull() ?: 0
                    mainHandler.post { listener?.onVcuVersionsUpdate(d) }
                    // Subscribe to telemetry 150ms after the version is known.
                    mainHandler.postDelayed({
                        subscribeToTelemetry()
                    }, 150)
                }
                UUID_CHAR_VCU_INFO        -> mainHandler.post { listener?.onVcuInfoUpdate(StarkParser.parseVcuInfo(value)) }
                UUID_CHAR_INV_INFO        -> mainHandler.post { listener?.onInverterInfoUpdate(StarkParser.parseInverterInfo(value)) }
                UUID_CHAR_INV_SIGS        -> mainHandler.post { listener?.onInverterSignalsUpdate(StarkParser.parseInverterSignals(value)) }
                // One TLV frame can carry several records; StarkParser calls the matching callback
                // for each, and speed and totals also refresh the cached telemetry.
                UUID_CHAR_LIVE_TLV        -> StarkParser.dispatchTlvLiveData(value, object : StarkParser.TlvLiveDataCallback {
                    override fun onSpeed(d: SpeedData)           { latestSpeedKmh = d.speedKmh.toDouble(); fireTelemetry(); mainHandler.post { listener?.onSpeedUpdate(d) } }
                    override fun onThrottle(d: ThrottleData)     { mainHandler.post { listener?.onThrottleUpdate(d) } }
                    override fun onImu(d: ImuData)               { mainHandler.post { listener?.onImuUpdate(d) } }
                    override fun onMaps(d: MapsData)             { mainHandler.post { listener?.onMapsUpdate(d) } }
                    override fun onTotals(d: TotalsData)         { latestOdoM = d.odoM; fireTelemetry(); mainHandler.post { listener?.onTotalsUpdate(d) } }
                    override fun onEstimations(d: EstimationsData) { mainHandler.post { listener?.onEstimationsUpdate(d) } }
                    override fun onRacing(d: RacingData)         { mainHandler.post { listener?.onRacingUpdate(d) } }
                })
                // VCU config responses are handled in onCharNotification.
                else -> { /* unknown UUID — ignore */ }
            }
        } catch (e: Exception) {
            // Payloads that fail to parse are dropped.
        }
    }

    /**
     * Enables BLE notifications on every telemetry characteristic.
     * The config characteristic is included so its responses are routed
     * through the config callback handled in onCharNotification.
     *
     * All CCCD writes are serialised via [pendingCccds] software queue because
     * Android's BluetoothGatt stack allows only one outstanding descriptor write
     * at a time.
     */
    private fun subscribeToTelemetry() {
        // Reaching this point marks the session RUNNING before any CCCD write is confirmed.
        Log.d(TAG, "subscribeToTelemetry() called, useTlv=$useTlv")
        setState(StarkState.RUNNING, "Connected and receiving telemetry")

        // Clearing the queue and the in-flight flag lets a repeated call start over instead of
        // appending duplicate UUIDs.
        pendingCccds.clear()
        writingCccd = false

        // These eleven characteristics are always subscribed; the config one is included so config
        // replies arrive as notifications.
        val targets = mutableListOf(
            UUID_CHAR_STATUS,
            UUID_CHAR_SPEED, UUID_CHAR_TOTALS,
            UUID_CHAR_BATT_SOC, UUID_CHAR_BATT_TEMPS,
            UUID_CHAR_BATT_STATUS, UUID_CHAR_CHARGER,
            UUID_CHAR_VCU_INFO, UUID_CHAR_INV_INFO,
            UUID_CHAR_INV_SIGS, UUID_CHAR_VCU_CONFIG
        )
        // Example: firmware 1.4.0 gives eleven plus five separate live characteristics, sixteen in
        // all; 1.4.1, 1.5.0 or 2.0.0 give eleven plus the TLV one, twelve in all.
        if (useTlv) {
            Log.d(TAG, "Firmware supports TLV, subscribing to LIVE_TLV")
            targets.add(UUID_CHAR_LIVE_TLV)
        } else {
            Log.d(TAG, "Firmware pre-TLV, subscribing to individual live characteristics")
            targets.addAll(listOf(
                UUID_CHAR_THROTTLE,
                UUID_CHAR_IMU, UUID_CHAR_MAPS,
                UUID_CHAR_ESTIMATIONS, UUID_CHAR_RACING
            ))
        }

        Log.d(TAG, "Subscribing to ${targets.size} characteristics")
        pendingCccds.addAll(targets)
        // A null gatt leaves the queue filled but unstarted until something drains it.
        gatt?.let { drainCccdQueue(it) }
    }

    /**
     * Pops the next UUID from [pendingCccds] and enables its CCCD notification.
     * If the queue is empty, logs completion. No-op if a write is already in progress.
     */
    private fun drainCccdQueue(g: BluetoothGatt) {
        // While a write is in flight, the next step comes from onDescriptorWrite or the retry
        // timer, not from this call.
        if (writingCccd) return
        val uuid = pendingCccds.poll() ?: run {
            Log.d(TAG, "drainCccdQueue: all CCCDs written")
            return
        }
        // enableNotification either starts a write, which ends in onDescriptorWrite, or calls back
        // here to skip to the next UUID.
        enableNotification(g, uuid)
    }

    /**
     * Writes CCCD ENABLE_NOTIFICATION_VALUE (0x01 0x00) for [uuid].
     * Sets [writingCccd] = true; onDescriptorWrite will clear it and
     * call [drainCccdQueue] to proceed to the next characteristic.
     */
    private fun enableNotification(g: BluetoothGatt, uuid: UUID) {
        Log.d(TAG, "enableNotification: $uuid")
        // serviceForChar reads the gatt field, while the lookup below uses the g argument.
        val svcUuid  = serviceForChar(uuid)
        if (svcUuid == null) {
            Log.e(TAG, "enableNotification: no service for $uuid")
            writingCccd = false
            drainCccdQueue(g)   // advance queue even on error
            return
        }
        val service  = g.getService(svcUuid)
        // Falls back to a search of all services if the owning service does not contain the
        // characteristic.
        val char     = service?.getCharacteristic(uuid) ?: findChar(g, uuid)
        if (char == null) {
            Log.w(TAG, "enableNotification: $uuid not found — skipping")
            writingCccd = false
            drainCccdQueue(g)   // advance queue even on error
            return
        }

        // Enables local delivery of notifications; the CCCD write below asks the remote device to
        // send them.
        g.setCharacteristicNotification(char, true)
        val desc = char.getDescriptor(UUID_CCCD)
        if (desc == null) {
            Log.e(TAG, "enableNotification: CCCD not found for $uuid")
            writingCccd = false
            drainCccdQueue(g)
            return
        }
        // Set before writeDescriptor so a completion callback arriving at once finds the flag
        // ready to clear.
        writingCccd = true
        @Suppress("DEPRECATION")
        desc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        // A false result means the write was not started, so no onDescriptorWrite will follow for
        // it.
        val ok = g.writeDescriptor(desc)
        if (!ok) {
            Log.w(TAG, "writeDescriptor returned false for $uuid — retrying in 150ms")
            // Re-add to front of queue and retry after a short delay.
            writingCccd = false
            // Putting the UUID back at the front keeps subscription order, and the 150 ms delay
            // spaces out the retry; there is no retry limit.
            pendingCccds.addFirst(uuid)
            mainHandler.postDelayed({ drainCccdQueue(g) }, 150)
        }
    }

    /**
     * Writes raw [value] bytes to the characteristic identified by [charUuid].
     */
    private fun writeCharacteristic(charUuid: UUID, value: ByteArray) {
        // Without a session the frame is dropped with only a log entry; readConfig and writeConfig
        // return no result.
        val g = gatt ?: run {
            Log.e(TAG, "writeCharacteristic: gatt is null")
            return
        }
        val char = findChar(g, charUuid) ?: run {
            Log.e(TAG, "writeCharacteristic: $charUuid not found")
            return
        }
        // API 33 and above pass the value directly; older levels must set it on the characteristic
        // first.
        if (Build.VERSION.SDK_INT >= 33) {
            // Uses a write with response, whose completion arrives in onCharacteristicWrite and is
            // not acted on.
            g.writeCharacteristic(char, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        } else {
            @Suppress("DEPRECATION")
            char.value = value
            @Suppress("DEPRECATION")
            g.writeCharacteristic(char)
        }
    }

    /**
     * Every state change goes through here: the field and RideRecorder are updated at once, and
     * the listener and activity badge are updated on the main looper.
     */
    private fun setState(s: StarkState, msg: String) {
        Log.i(TAG, "setState: $s — $msg")
        state = s
        when (s) {
            // RUNNING and DISCONNECTED/ERROR start and stop the recorder's BLE session;
            // CONNECTING, CONNECTED, DISCOVERING and READY do not touch it.
            StarkState.RUNNING                -> RideRecorder.onBleRunning()
            StarkState.DISCONNECTED,
            StarkState.ERROR                  -> RideRecorder.onBleDisconnected()
            else                              -> { /* no ride-recorder action */ }
        }
        mainHandler.post {
            listener?.onStateChange(s, msg)
            StarkActivity.mainActivityInstance?.updateBikeBadge(s)
        }
    }

    /** Traverses all services to find a characteristic by [uuid]. */
    private fun findChar(g: BluetoothGatt, uuid: UUID): BluetoothGattCharacteristic? {
        // Returns the first match in service order, so a UUID present in two services resolves to
        // the earlier one.
        for (svc in g.services) {
            val c = svc.getCharacteristic(uuid)
            if (c != null) return c
        }
        return null
    }

    /** Returns the UUID of the GATT service that owns [charUuid]. */
    private fun serviceForChar(charUuid: UUID): UUID? {
        // With no session it returns null, which enableNotification treats as a missing service
        // and skips the UUID.
        val g = gatt ?: return null
        for (svc in g.services) {
            if (svc.getCharacteristic(charUuid) != null) return svc.uuid
        }
        return null
    }
}
