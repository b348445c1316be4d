/*
 * Collects ride samples into a RideBuffer between a start and a stop, with auto-start and
 * auto-stop driven by location-service and BLE signals. While the state is not RECORDING, every
 * add call drops its sample. Stopping appends a stop event, sets STOPPED and passes the buffer to
 * a background thread. That thread writes it to a file named from the ride's start time and id,
 * then returns the recorder to IDLE. Start, stop, pause and the finaliser's handoff of the buffer
 * lock on this object.
 */
package com.quasarix.location

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/**
 * Owns the ride lifecycle and its RideBuffer.
 *
 * Samples arrive via addGps / addSpeed / addImu / addTotals / addBattery /
 * addMotorW and are only stored while recording. Auto-start/stop is based on:
 *   1. location service STARTED + BLE RUNNING  → start ride
 *   2. BLE disconnect                           → grace + stop ride
 *   3. location service stopped                 → stop ride
 *
 * Auto-start fires only after BOTH sources have transitioned to running.
 * Stopping a ride clears both edges, so a source that simply stays running
 * does not start a new ride on its own (stale state).
 *
 * Lifecycle:
 *   1. init(filesDir)                          — call before any ride starts
 *   2. onLocationServiceStarted()              — location service started
 *   3. onLocationServiceStopped()              — location service stopped
 *   4. onBleRunning()                          — BLE reports running
 *   5. onBleDisconnected()                     — ride end signal; grace timer starts
 *   6. addGps() / addSpeed() / addImu() / addTotals() / addBattery() / addMotorW()
 *   7. startRide() / stopRide()                — can also be called manually
 */
object RideRecorder {

    private const val TAG = "RideRecorder"
    /**
     * If BLE stays down for 30 s while recording, the ride stops.
     */
    private const val BLE_DISCONNECT_GRACE_MS = 30000L

    enum class State { IDLE, RECORDING, STOPPED }

    /**
     * Holds at most one pending grace timer. Swapping in a new timer or null hands back the old
     * one so it can be cancelled.
     */
    private val disconnectTimer = AtomicReference<Timer?>(null)

    @Volatile private var locationServiceRunning = false
    @Volatile private var bleRunning             = false
    /**
     * An edge flag is set only on a false-to-true change of its source. It is cleared when that
     * source stops or a ride stops, so the source must go down and come up again before it can
     * trigger another auto-start.
     */
    @Volatile private var locationEdgeSeen       = false
    @Volatile private var bleEdgeSeen            = false

    @Volatile var state: State = State.IDLE
        private set

    @Volatile var rideId: String = ""
        private set

    /**
     * Both callbacks run on whatever thread causes the change: the caller, the grace timer's
     * thread or the finalise thread.
     */
    var onStateChanged: ((State) -> Unit)? = null
    var onRideFinished: ((rideId: String, file: File, sampleCount: Int) -> Unit)? = null

    private var buffer: RideBuffer? = null
    private var filesDir: File? = null
    @Volatile var rideStartMs: Long = 0L
        private set

    fun init(filesDir: File) {
        this.filesDir = filesDir
    }

    fun onLocationServiceStarted() {
        // A repeated start call while already running leaves the edge flag alone, so it cannot
        // re-arm an edge that stopRide cleared.
        val wasRunning = locationServiceRunning
        locationServiceRunning = true
        if (!wasRunning) locationEdgeSeen = true
        maybeAutoStart()
    }

    fun onLocationServiceStopped() {
        locationServiceRunning = false
        locationEdgeSeen = false
        if (state == State.RECORDING) {
            Log.i(TAG, "LocationService stopped — stopping ride")
            stopRide()
        }
    }

    fun onBleRunning() {
        val wasRunning = bleRunning
        bleRunning = true
        // A reconnect inside the grace period cancels the pending stop.
        cancelDisconnectTimer()
        if (!wasRunning) bleEdgeSeen = true
        maybeAutoStart()
    }

    fun onBleDisconnected() {
        bleRunning = false
        bleEdgeSeen = false
        if (state == State.RECORDING) {
            Log.i(TAG, "BLE disconnected — grace period ${BLE_DISCONNECT_GRACE_MS}ms")
            scheduleDisconnectStop()
        }
    }

    private fun maybeAutoStart() {
        // This requires IDLE, so no auto-start can happen while the previous ride is STOPPED and
        // still being finalised.
        if (locationServiceRunning && bleRunning && locationEdgeSeen && bleEdgeSeen && state == State.IDLE) {
            Log.i(TAG, "Auto-start: both location and BLE running (fresh edges)")
            startRide()
        }
    }

    @Synchronized
    fun startRide() {
        // A STOPPED state passes this check, so a manual start can begin a new ride while the
        // previous one is still being finalised.
        if (state == State.RECORDING) return
        val dir = filesDir ?: run { Log.e(TAG, "filesDir not set — call init() first"); return }

        rideId       = UUID.randomUUID().toString()
        rideStartMs  = System.currentTimeMillis()
        val spillFile = File(dir, "ride-spill-$rideId.msgpack")
        buffer        = RideBuffer(spillFile)
        buffer!!.addEvent(RideBuffer.EVENT_START)
        state         = State.RECORDING
        Log.i(TAG, "Ride started: $rideId")
        onStateChanged?.invoke(state)
    }

    @Synchronized
    fun stopRide() {
        if (state != State.RECORDING) return
        cancelDisconnectTimer()
        buffer?.addEvent(RideBuffer.EVENT_STOP)
        state = State.STOPPED
        locationEdgeSeen = false
        bleEdgeSeen      = false
        onStateChanged?.invoke(state)
        // This runs with the lock held and only spawns a thread, so stopRide returns before the
        // file is written.
        finaliseRide()
    }

    @Synchronized
    fun pauseRide() {
        if (state != State.RECORDING) return
        buffer?.addEvent(RideBuffer.EVENT_PAUSE)
    }

    fun addGps(lat: Double, lon: Double, altM: Double, accM: Float) {
        // The state check happens without the lock. The buffer may already be null after
        // finalisation, and the safe call then drops the sample.
        if (state != State.RECORDING) return
        buffer?.addGps(lat, lon, altM, accM)
    }

    fun addSpeed(speedKmh: Float, rpm: Int) {
        if (state != State.RECORDING) return
        buffer?.addSpeed(speedKmh, rpm)
    }

    fun addImu(ax: Int, ay: Int, az: Int, gx: Int, gy: Int, gz: Int) {
        if (state != State.RECORDING) return
        buffer?.addImu(ax, ay, az, gx, gy, gz)
    }

    fun addTotals(odoM: Long, wh: Long, airS: Long, rideS: Long) {
        if (state != State.RECORDING) return
        buffer?.addTotals(odoM, wh, airS, rideS)
    }

    fun addBattery(soc: Float) {
        if (state != State.RECORDING) return
        buffer?.addBattery(soc)
    }

    fun addMotorW(motorW: Float) {
        if (state != State.RECORDING) return
        buffer?.addMotorW(motorW)
    }

    @Volatile var measuredImuRateHz = 0f
        private set
    private var imuRateWindowStart = 0L
    private var imuRateCount = 0

    fun addImuWithRateMeasurement(ax: Int, ay: Int, az: Int, gx: Int, gy: Int, gz: Int) {
        addImu(ax, ay, az, gx, gy, gz)
        val now = System.currentTimeMillis()
        // The first call opens the window, and the rate is published once 5 s have passed. For
        // example, 520 samples over 5200 ms gives 520 × 1000 / 5200 = 100 Hz.
        if (imuRateWindowStart == 0L) imuRateWindowStart = now
        imuRateCount++
        val elapsed = now - imuRateWindowStart
        if (elapsed >= 5_000L) {
            measuredImuRateHz = imuRateCount * 1000f / elapsed
            Log.d(TAG, "IMU rate: %.1f Hz".format(measuredImuRateHz))
            imuRateWindowStart = now
            imuRateCount = 0
        }
    }

    fun elapsedSeconds(): Long {
        // Outside RECORDING this is 0, including while STOPPED.
        return if (state == State.RECORDING) (System.currentTimeMillis() - rideStartMs) / 1000L else 0L
    }

    private fun finaliseRide() {
        val dir = filesDir ?: return
        val buf = buffer ?: return
        // These are captured before the thread starts because a new ride would overwrite rideId,
        // rideStartMs and the buffer field.
        val id  = rideId
        val startMs = rideStartMs
        val count = buf.sampleCount()

        // A ride started while this one is finalised keeps its state and buffer.
        Thread {
            try {
                val stamp   = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
                    .format(Date(startMs))
                val outFile = File(dir, "ride-${stamp}-${id}.msgpack.gz")
                buf.finalise(outFile)
                Log.i(TAG, "Ride $id finalised: $count samples → ${outFile.name}")
                synchronized(this) {
                    // If a newer ride has replaced the buffer, its state is left untouched.
                    if (buffer === buf) { state = State.IDLE; onStateChanged?.invoke(State.IDLE) }
                }
                // This runs outside the lock and only on success. On failure, onRideFinished is
                // not called.
                onRideFinished?.invoke(id, outFile, count)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to finalise ride $id: ${e.message}")
                synchronized(this) {
                    if (buffer === buf) { state = State.IDLE; onStateChanged?.invoke(State.IDLE) }
                }
            } finally {
                // The field is cleared only if it still points at this ride's buffer.
                synchronized(this) { if (buffer === buf) buffer = null }
            }
        }.start()
    }

    private fun scheduleDisconnectStop() {
        val timer = Timer()
        // Each schedule creates a new Timer. Any previously pending one is cancelled so that only
        // the latest grace period can fire.
        disconnectTimer.getAndSet(timer)?.cancel()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Conditions are re-checked when the timer fires because the ride may already have
                // ended or BLE may be back.
                if (state == State.RECORDING && !bleRunning) {
                    Log.i(TAG, "BLE disconnect grace expired — stopping ride")
                    stopRide()
                }
            }
        }, BLE_DISCONNECT_GRACE_MS)
    }

    private fun cancelDisconnectTimer() {
        disconnectTimer.getAndSet(null)?.cancel()
    }
}
