/*
 * A single-screen activity waits for an accurate GPS fix, locks a gate at the tapped position,
 * records every later fix as a timestamped trace, and uploads it with a user-typed name. The
 * private state field decides what each fix and button tap does. onFix always refreshes the
 * coordinates text, arms the Start button only in IDLE, and appends trace points only in
 * RECORDING. startRecording and stopRecording move the state forward and pair the acquire and
 * release of the wake lock, screen-on flag and ticker. Network calls run on IO coroutines and
 * return to Main before results are handed to showMoveGateTrackPicker or the moveGate and save
 * callbacks.
 */
package com.quasarix.location

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Single-screen "Record Track" flow.
 *
 * ── Setup panel ──────────────────────────────────────────────────────────────
 *  Shows live GPS accuracy and lat/lon.  Start Recording is enabled only when
 *  accuracy ≤ ACCURACY_REQUIRED_M.  The user should stand on the track start
 *  line and tap Start.
 *
 * ── Recording panel ──────────────────────────────────────────────────────────
 *  Tap Start to begin.  Gate is locked to the exact lat/lon at that moment.
 *  Every GPS fix is added to the path trace.  Track bearing is derived from
 *  the first 5 trace points.  Stop is allowed after MIN_RECORDING_S seconds.
 *
 * ── Review panel ─────────────────────────────────────────────────────────────
 *  Enter a track name, then Save.
 *
 * ── Modes ─────────────────────────────────────────────────────────────────────
 *  Normal:    no extras in intent → user picks name, new track created.
 *  Rerecord:  EXTRA_TRACK_ID (+ optional EXTRA_TRACK_NAME) in intent → name
 *             pre-filled, existing trackId passed with the save request.
 *  Move Gate: looks up tracks near the current fix and moves the chosen
 *             track's gate.
 */
@SuppressLint("SetTextI18n")
class RecordTrackActivity : BaseActivity() {

    // ── State ──────────────────────────────────────────────────────────────

    internal enum class State { IDLE, RECORDING, REVIEW, SAVED }
    /**
     * Only startRecording (to RECORDING) and stopRecording (to REVIEW) change this here, so the
     * flow moves forward and never returns to IDLE.
     */
    internal var state = State.IDLE

    /** Non-null when rerecording an existing track by ID. */
    private var rerecordTrackId: String? = null

    // ── GPS capture ────────────────────────────────────────────────────────

    private lateinit var locationProvider: LocationProvider
    /**
     * Each entry holds the fix timestamp in ms, then lat, then lon. It is cleared at Start and
     * turned into TracePoint objects on save.
     */
    private val gpsTrace = mutableListOf<Triple<Long, Double, Double>>() // ts_ms, lat, lon
    /**
     * Only trace indices 0 and 4 feed gpsBearing, and it is computed once, not averaged.
     */
    private var trackBearing: Double? = null   // degrees, from first 5 trace points
    /**
     * Wall-clock start time. Elapsed seconds use integer division, so 29 999 ms counts as 29 s and
     * Stop stays unavailable.
     */
    private var recordingStartMs = 0L
    /**
     * Copied from the lastFix accepted in startRecording, not from any later trace point.
     */
    private var gateLat = 0.0   // gate position locked at Start
    private var gateLon = 0.0

    /**
     * One client shared by every TrackApi call made from this screen.
     */
    private val http = OkHttpClient()
    private lateinit var cognitoAuth: CognitoAuthManager

    // ── UI ─────────────────────────────────────────────────────────────────

    private lateinit var tvStatus:     TextView
    private lateinit var tvGpsInfo:    TextView
    private lateinit var tvLapCounter: TextView
    private lateinit var btnStartStop: Button
    lateinit var btnMoveGate:   Button
    private lateinit var etTrackName:  EditText
    lateinit var btnSave:       Button
    lateinit var tvResult:      TextView

    // ── 1 Hz ticker for elapsed-time display ──────────────────────────────

    private val tickHandler = Handler(Looper.getMainLooper())
    /**
     * The ticker reposts itself every 1000 ms only while RECORDING. Once state changes, the next
     * run neither updates nor reposts, so the loop ends by itself.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (state == State.RECORDING) {
                updateStatus()
                tickHandler.postDelayed(this, 1000)
            }
        }
    }

    // ── Wake lock ─────────────────────────────────────────────────────────
    //
    // A PARTIAL_WAKE_LOCK keeps the CPU active while recording, in addition
    // to FLAG_KEEP_SCREEN_ON.
    private var wakeLock: PowerManager.WakeLock? = null

    // ── Lifecycle ──────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cognitoAuth = CognitoAuthManager(this)
        // The check runs before setContentView, so finishing here leaves the views and
        // locationProvider uninitialised. onDestroy checks isInitialized for this case.
        if (!cognitoAuth.isSignedIn) {
            Toast.makeText(this, "Sign in required to record tracks", Toast.LENGTH_LONG).show()
            finish(); return
        }
        setContentView(R.layout.activity_record_track)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            title = "Record track"
            setDisplayHomeAsUpEnabled(true)
        }

        tvStatus     = findViewById(R.id.tvStatus)
        tvGpsInfo    = findViewById(R.id.tvGpsInfo)
        tvLapCounter = findViewById(R.id.tvLapCounter)
        btnStartStop = findViewById(R.id.btnStartStop)
        btnMoveGate  = findViewById(R.id.btnMoveGate)
        etTrackName  = findViewById(R.id.etTrackName)
        btnSave      = findViewById(R.id.btnSave)
        tvResult     = findViewById(R.id.tvResult)

        // One provider active for the screen's lifetime — start here, stop in onDestroy.
        locationProvider = PhoneGpsProvider(this)

        // The id passes unchanged into RecordTrackRequest. A name extra pre-fills the field even
        // when no id is given.
        rerecordTrackId = intent.getStringExtra(EXTRA_TRACK_ID)
        intent.getStringExtra(EXTRA_TRACK_NAME)?.also { etTrackName.setText(it) }
        if (rerecordTrackId != null) {
            supportActionBar?.title = "Rerecord track"
            // Don't auto-start — show the GPS status panel so the user can see accuracy
            // and confirm the fix is good before pressing Start Recording.
        }

        // Stays disabled until onFix sees a fix with accuracy of 15 m or better.
        btnStartStop.isEnabled = false   // wait for GPS accuracy check
        btnStartStop.setOnClickListener { onStartStopClicked() }
        btnMoveGate.setOnClickListener  { onMoveGateClicked() }
        btnSave.setOnClickListener      { onSaveClicked() }

        // Start GPS immediately.
        locationProvider.start { fix -> onFix(fix) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The isInitialized guard covers the early finish in onCreate. Stopping again in REVIEW,
        // after stopRecording, does nothing.
        if (::locationProvider.isInitialized) locationProvider.stop()
        tickHandler.removeCallbacks(ticker)
        // Release backstop in case stopRecording() didn't run (e.g. nav-back).
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Nulling after release means a later stopRecording or onDestroy never releases the same
        // lock twice.
        wakeLock?.release(); wakeLock = null
    }

    override fun onPause() {
        super.onPause()
        // Do NOT stop recording if the screen goes to background.
        // Explicit Stop action is the only way to end a recording.
    }

    override fun onResume() {
        super.onResume()
        // Re-assert screen-on after any pause/resume cycle.
        if (state == State.RECORDING) {
            // Only the screen flag is re-added. The wake lock taken in startRecording is still
            // held.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar Up arrow finishes the activity in any state.
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }

    // ── GPS → UI ───────────────────────────────────────────────────────────

    private fun onFix(fix: LocationProvider.Fix) {
        // Always update GPS info display
        val acc = if (fix.accuracyM < Float.MAX_VALUE)
            "±%.0fm".format(fix.accuracyM) else "±?m"
        // Shown with six decimals. The accuracy shows as ±?m when the provider reports
        // Float.MAX_VALUE, and otherwise rounds, so 7.6 becomes ±8m.
        tvGpsInfo.text = "%.6f, %.6f  %s".format(fix.lat, fix.lon, acc)

        // Re-evaluated on every idle fix, so a fix that drifts from 15.0 m to 15.1 m disables
        // Start and hides Move Gate again.
        if (state == State.IDLE) {
            val canStart = fix.accuracyM <= ACCURACY_REQUIRED_M
            btnStartStop.isEnabled = canStart
            // Show Move Gate once GPS is ready.
            btnMoveGate.visibility = if (canStart) View.VISIBLE else View.GONE
            tvStatus.text = if (canStart)
                "✅ GPS ready ($acc) — stand at your gate and tap Start"
            else
                "⏳ Waiting for GPS accuracy ≤${ACCURACY_REQUIRED_M.roundToInt()}m (currently $acc)"
        }

        // In REVIEW or SAVED a fix only refreshes the coordinates text.
        if (state != State.RECORDING) return

        // During recording: capture trace point
        gpsTrace.add(Triple(fix.tsMs, fix.lat, fix.lon))

        // Derive bearing from the first 5 readings
        if (trackBearing == null && gpsTrace.size >= 5) {
            // Bearing runs from the first to the fifth point. If the rider has not moved between
            // them, atan2(0, 0) gives 0°.
            val first = gpsTrace[0]; val fifth = gpsTrace[4]
            trackBearing = gpsBearing(first.second, first.third, fifth.second, fifth.third)
        }

        // Enable Stop button once we have ≥ MIN_RECORDING_S seconds of trace
        val elapsedS = (System.currentTimeMillis() - recordingStartMs) / 1_000
        // Stop is armed on the first fix at or after 30 s, not by the ticker, so it stays disabled
        // if no fixes arrive. The text comparison makes this run once.
        if (elapsedS >= MIN_RECORDING_S && btnStartStop.text != "⏹ Stop & Save") {
            btnStartStop.text = "⏹ Stop & Save"
            btnStartStop.isEnabled = true
        }
    }

    // ── Start / Stop ───────────────────────────────────────────────────────

    private fun onStartStopClicked() {
        // Taps in REVIEW or SAVED do nothing.
        when (state) {
            State.IDLE     -> startRecording()
            State.RECORDING -> stopRecording()
            else           -> { /* ignore */ }
        }
    }

    private fun startRecording() {
        // Accuracy is checked again on lastFix, which may be newer than the fix that enabled the
        // button.
        val fix = locationProvider.getLastFix() ?: run {
            Toast.makeText(this, "Waiting for GPS accuracy ≤${ACCURACY_REQUIRED_M.roundToInt()}m",
                Toast.LENGTH_SHORT).show()
            return
        }
        if (fix.accuracyM > ACCURACY_REQUIRED_M) {
            Toast.makeText(this, "Waiting for GPS accuracy ≤${ACCURACY_REQUIRED_M.roundToInt()}m",
                Toast.LENGTH_SHORT).show()
            return
        }

        gateLat          = fix.lat
        gateLon          = fix.lon
        // The trace and bearing are reset so the bearing is taken from this recording's first five
        // points.
        gpsTrace.clear()
        trackBearing     = null
        recordingStartMs = System.currentTimeMillis()
        state            = State.RECORDING

        btnStartStop.text      = "⏹ Stop (ride ~2 laps)"
        btnStartStop.isEnabled = false   // enabled after MIN_RECORDING_S
        tvStatus.text          = "🔴 Recording… ride ~2 laps then stop"
        tvLapCounter.text      = "Elapsed: 0:00"

        // Keep screen on and hold a partial wake lock while recording.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "quasarix:track_recording")
        // The timeout is 14 400 000 ms. After that the system drops the lock even if recording
        // continues.
        wakeLock?.acquire(4 * 60 * 60 * 1000L)   // 4-hour max; released on stop or destroy

        // post runs the ticker at once, then it repeats every second.
        tickHandler.post(ticker)
    }

    private fun stopRecording() {
        // The same whole-second rule as in onFix. A Stop tap before 30 s only shows a toast and
        // recording continues.
        val elapsedS = (System.currentTimeMillis() - recordingStartMs) / 1_000
        if (elapsedS < MIN_RECORDING_S) {
            Toast.makeText(this, "Keep recording — ride at least 2 laps", Toast.LENGTH_SHORT).show()
            return
        }
        // REVIEW is set before the callbacks are removed, so a tick already running will not
        // repost. Stopping the provider freezes gpsTrace.
        state = State.REVIEW
        tickHandler.removeCallbacks(ticker)
        locationProvider.stop()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        wakeLock?.release(); wakeLock = null

        tvStatus.text = "Done! Enter a track name and save."
        btnStartStop.visibility = View.GONE
        etTrackName.visibility  = View.VISIBLE
        btnSave.visibility      = View.VISIBLE
    }

    // ── Move Gate ─────────────────────────────────────────────────────────

    /**
     * Looks up tracks near the current GPS fix so the user can pick one whose
     * gate should be moved.
     */
    private fun onMoveGateClicked() {
        // This fix is also passed to the handler, so the results match where the search was made
        // rather than a later position.
        val fix = locationProvider.getLastFix() ?: run {
            Toast.makeText(this, "No GPS fix yet", Toast.LENGTH_SHORT).show()
            return
        }
        btnMoveGate.isEnabled = false
        btnMoveGate.text      = "Searching…"

        // runCatching turns any exception from the lookup into a failed Result, so the handler
        // receives both outcomes.
        CoroutineScope(Dispatchers.IO).launch {
            val result = runCatching {
                // The search radius is 5 000 m around the fix.
                TrackApi.nearbyTracks(http, fix.lat, fix.lon, radiusM = 5_000)
            }
            // Switches to Main before touching the button or calling the handler.
            withContext(Dispatchers.Main) {
                btnMoveGate.isEnabled = true
                btnMoveGate.text      = "Move Gate"
                showMoveGateTrackPicker(this@RecordTrackActivity, result, fix)
            }
        }
    }

    /** Moves the gate of [track] to the given coordinates. */
    fun moveGateTo(track: TrackDefinition, newLat: Double, newLon: Double) {
        btnMoveGate.isEnabled = false
        btnMoveGate.text      = "Moving…"

        CoroutineScope(Dispatchers.IO).launch {
            // The token is fetched on IO. When it is null the API is never called and
            // moveGateNotSignedIn handles it on Main.
            val token = cognitoAuth.freshIdToken()
            if (token == null) {
                withContext(Dispatchers.Main) {
                    moveGateNotSignedIn(this@RecordTrackActivity)
                }
                return@launch
            }
            val result = runCatching {
                // Failures are caught and passed as a Result, together with the track, to
                // moveGateResult.
                TrackApi.moveGate(http, token, track.trackId, newLat, newLon)
            }
            withContext(Dispatchers.Main) {
                btnMoveGate.isEnabled = true
                btnMoveGate.text      = "Move Gate"
                moveGateResult(this@RecordTrackActivity, result, track)
            }
        }
    }

    // ── Save ───────────────────────────────────────────────────────────────

    private fun onSaveClicked() {
        // The name is trimmed, so a blank or whitespace-only name is rejected with a field error.
        val name = etTrackName.text.toString().trim()
        if (name.isEmpty()) {
            etTrackName.error = "Track name required"
            return
        }
        // Disabled while the request is in flight so repeated taps don't send duplicate saves.
        btnSave.isEnabled = false
        btnSave.text      = "Saving…"
        tvResult.visibility = View.GONE

        CoroutineScope(Dispatchers.IO).launch {
            val token = cognitoAuth.freshIdToken()
            if (token == null) {
                withContext(Dispatchers.Main) {
                    saveNotSignedIn(this@RecordTrackActivity)
                }
                return@launch
            }

            // The trace is mapped to TracePoints in order, with the timestamp first and then lat
            // and lon.
            val trace = gpsTrace.map { (ts, lat, lon) -> TracePoint(ts, lat, lon) }
            // Arguments are positional: name, gate lat, gate lon, 10.0, trace, two nulls, and the
            // rerecord id. A null id means no existing track is referenced.
            val req   = RecordTrackRequest(
                name,
                gateLat,
                gateLon,
                10.0,
                trace,
                null,
                null,
                rerecordTrackId,
            )
            // Any exception from the upload becomes a failed Result instead of crashing the
            // coroutine.
            val result = runCatching { TrackApi.recordTrack(http, token, req) }
            withContext(Dispatchers.Main) {
                // Exactly one of the two callbacks runs, always on Main.
                result.onSuccess { saveSucceeded(this@RecordTrackActivity) }
                      .onFailure { e -> saveFailed(this@RecordTrackActivity, e) }
            }
        }
    }

    // ── Live status ───────────────────────────────────────────────────────

    private fun updateStatus() {
        // At 75 s this shows 1:15, and minLeft is −45, so the hint reads tap Stop. At 12 s it
        // shows 0:12 (stop in 18s).
        if (state != State.RECORDING) return
        val elapsedS = (System.currentTimeMillis() - recordingStartMs) / 1_000
        val mins     = elapsedS / 60; val secs = elapsedS % 60
        // Shows calculating… until five trace points exist.
        val hdgStr   = trackBearing?.let { "%.0f°".format(it) } ?: "calculating…"
        val minLeft  = MIN_RECORDING_S - elapsedS
        tvStatus.text    = "🔴 Recording | bearing: $hdgStr"
        tvLapCounter.text = "Elapsed: %d:%02d  %s".format(
            mins, secs,
            if (minLeft > 0) "(stop in ${minLeft}s)" else "— tap Stop when done"
        )
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private fun gpsBearing(
        lat1: Double, lon1: Double, lat2: Double, lon2: Double,
    ): Double {
        // Initial great-circle bearing. atan2(x, y) gives −180..180° clockwise from north, and
        // adding 360 then taking the remainder maps it to 0..360, so −90 becomes 270 (west).
        val dLon = Math.toRadians(lon2 - lon1)
        val rLat1 = Math.toRadians(lat1); val rLat2 = Math.toRadians(lat2)
        val x = sin(dLon) * cos(rLat2)
        val y = cos(rLat1) * sin(rLat2) - sin(rLat1) * cos(rLat2) * cos(dLon)
        return (Math.toDegrees(atan2(x, y)) + 360) % 360
    }

    private fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Mean Earth radius in metres, so the result is in metres.
        val R = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        // The atan2 form of 2·asin(√a) keeps precision for nearly equal points.
        return R * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    companion object {
        /**
         * Intent keys read in onCreate; callers set them to start a rerecord.
         */
        const val EXTRA_TRACK_ID   = "extra_track_id"
        const val EXTRA_TRACK_NAME = "extra_track_name"

        /**
         * Compared inclusively with the fix's accuracyM in both onFix and startRecording.
         */
        private const val ACCURACY_REQUIRED_M = 15f   // GPS accuracy before Start is enabled

        /**
         * Measured in seconds and compared with integer elapsed seconds.
         */
        private const val MIN_RECORDING_S     = 30    // ~2 laps minimum before Stop is useful
    }
}
