/*
 * Shows the ride recorder's controls, a live recording timer, an account button and a list of
 * saved rides in which one row at a time expands to show upload state, lap times, coaching
 * feedback and a map button. onCreate connects the start/stop button to RideRecorder and starts a
 * self-repeating main-thread runnable that redraws the recording views every second. The list is
 * loaded from RideRepository; an expanded row draws from the three per-ride caches or, for
 * uploaded rides, calls fetchReport. fetchReport requests the ride's report on the IO dispatcher
 * with a fresh ID token, parses feedback, track URL and lap lines, and returns them on the main
 * thread. deleteRide removes the file, database row and cache entries, then sends a delete request
 * in the background.
 */
package com.quasarix.location

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quasarix.location.RideRepository.RideSummary
import io.noties.markwon.Markwon
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class RideHistoryActivity : BaseActivity() {

    /**
     * Assigned in onCreate and read by deleteRide, fetchReport, onResume and row binding, so none
     * of these may run before onCreate.
     */
    internal lateinit var cognitoAuth: CognitoAuthManager
    private lateinit var markwon: Markwon

    /**
     * One client is shared by the delete and report requests.
     */
    private val http = OkHttpClient()

    // Cache per-row report data so we don't re-fetch on scroll
    internal val feedbackCache = mutableMapOf<String, String?>()   // rideId → LLM markdown (null = none yet)
    /**
     * Row binding reads this only after feedbackCache already holds the ride's key, so the two are
     * expected to be filled together.
     */
    internal val trackUrlCache = mutableMapOf<String, String?>()   // rideId → trackUrl  (null = not yet)
    /**
     * Row binding and onReportFetched show only non-null entries; a missing key and a null value
     * both leave the laps view hidden.
     */
    internal val lapsCache     = mutableMapOf<String, String?>()   // rideId → formatted lap string (null = no laps / not loaded)

    // ── Live recording timer ───────────────────────────────────────────
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each run re-posts itself 1000 ms later, so once posted it repeats until removeCallbacks is
     * called in onPause or onDestroy.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            updateRecordingUI()
            handler.postDelayed(this, 1000L)
        }
    }

    /**
     * cognitoAuth and markwon are set before updateRecordingUI and the adapter, which both depend
     * on them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_history)

        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            title = "My Rides"
            setDisplayHomeAsUpEnabled(true)
        }

        cognitoAuth = CognitoAuthManager(this)
        markwon = Markwon.create(this)

        // --- Recording controls ---
        val btnStartStopRide   = findViewById<Button>(R.id.btnStartStopRide)

        // Draws the recording state once so the views are correct before the first timer tick.
        updateRecordingUI()

        // The toggle is chosen from the recorder's current state, and the UI is redrawn at once so
        // the label does not wait up to a second for the next tick.
        btnStartStopRide.setOnClickListener {
            if (RideRecorder.state == RideRecorder.State.RECORDING) {
                RideRecorder.stopRide()
            } else {
                RideRecorder.startRide()
            }
            updateRecordingUI()
        }

        // Start timer tick
        handler.post(timerRunnable)

        // --- Account button ---
        val btnAccount = findViewById<Button>(R.id.btnAccount)
        // Local to onCreate, so onResume repeats the same label logic inline.
        fun refreshAccountBtn() {
            btnAccount.text = if (cognitoAuth.isSignedIn)
                "Signed in as ${cognitoAuth.email} →"
            else
                "Account / Sign in →"
        }
        refreshAccountBtn()
        btnAccount.setOnClickListener {
            AccountBottomSheet().show(supportFragmentManager, "AccountBottomSheet")
        }

        // --- Rides list ---
        val repo   = RideRepository(this)
        // A mutable copy, and the same list instance is given to both the adapter and the swipe
        // callback, so both work on one list.
        val rides  = repo.allRides().toMutableList()
        val tvEmpty  = findViewById<TextView>(R.id.tvEmpty)
        val rv       = findViewById<RecyclerView>(R.id.rvRides)

        // Shows the empty message or the list, never both; it runs once here, when the list is
        // first loaded.
        fun refreshEmpty() {
            tvEmpty.visibility = if (rides.isEmpty()) View.VISIBLE else View.GONE
            rv.visibility      = if (rides.isEmpty()) View.GONE    else View.VISIBLE
        }

        refreshEmpty()

        rv.layoutManager = LinearLayoutManager(this)
        val adapter = RideAdapter(rides)
        rv.adapter  = adapter

        // The callback receives the same rides list, adapter and repository that the list uses,
        // plus both views that refreshEmpty toggles.
        ItemTouchHelper(SwipeToDeleteRideCallback(this, rides, adapter, repo, tvEmpty, rv))
            .attachToRecyclerView(rv)
    }

    /**
     * The toolbar's up arrow closes this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Restarts the tick that onPause removed, so the timer only updates while the screen is in
        // the foreground.
        handler.post(timerRunnable)
        // Refresh account button in case sign-in/out happened
        findViewById<Button>(R.id.btnAccount)?.text = if (cognitoAuth.isSignedIn)
            "Signed in as ${cognitoAuth.email} →"
        else
            "Account / Sign in →"
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(timerRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(timerRunnable)
    }

    /**
     * Runs on every tick and after each button press, so it rereads RideRecorder.state each time
     * instead of caching it.
     */
    private fun updateRecordingUI() {
        val recording = RideRecorder.state == RideRecorder.State.RECORDING
        findViewById<View>(R.id.recordingDot).visibility =
            if (recording) View.VISIBLE else View.INVISIBLE
        // Also on each tick: the recorder may have stopped or saved the ride elsewhere.
        findViewById<Button>(R.id.btnStartStopRide).text = if (recording) "End ride" else "Start ride"
        findViewById<TextView>(R.id.tvRecordingStatus).text = when (RideRecorder.state) {
            RideRecorder.State.RECORDING -> "Recording…"
            // A stopped but not yet idle recorder shows the saving text while the button already
            // offers a new ride.
            RideRecorder.State.STOPPED   -> "Saving ride…"
            RideRecorder.State.IDLE      -> "Not recording"
        }
        if (recording) {
            val s = RideRecorder.elapsedSeconds()
            // Hours appear only from one hour up: 3725 s gives 1:02:05, while 125 s gives 2:05.
            findViewById<TextView>(R.id.tvRecordingTimer).text = when {
                s >= 3600 -> "%d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
                else      -> "%d:%02d".format(s / 60, s % 60)
            }
        } else {
            // Cleared when not recording so a finished ride's time does not linger.
            findViewById<TextView>(R.id.tvRecordingTimer).text = ""
        }
    }

    // ── Delete ─────────────────────────────────────────────────────────
    internal fun deleteRide(repo: RideRepository, ride: RideSummary) {
        // 1. Local file
        ride.file.delete()
        // 2. Local DB
        repo.deleteRide(ride.id)
        // 3. Local caches
        feedbackCache.remove(ride.id)
        // The feedback, track and lap entries are all removed, so a reused ride id would be
        // fetched again.
        trackUrlCache.remove(ride.id)
        lapsCache.remove(ride.id)
        // 4. Cloud (best-effort, off main thread)
        val API_BASE = "https://rides-api.example"
        // Launched on a new IO scope that is not tied to the activity, so the request can continue
        // after this screen closes.
        CoroutineScope(Dispatchers.IO).launch {
            // Without a token the remote delete is skipped; the local deletion above has already
            // happened.
            val token = cognitoAuth.freshIdToken() ?: return@launch
            val req = Request.Builder()
                .url("$API_BASE/rides/${ride.id}")
                .delete()
                .addHeader("Authorization", token)
                .build()
            // runCatching swallows network errors, the response is closed without reading its
            // status, and nothing is reported back to the UI.
            runCatching { http.newCall(req).execute().close() }
        }
    }

    // ── Adapter ────────────────────────────────────────────────────────
    inner class RideAdapter(private val rides: MutableList<RideSummary>) :
        RecyclerView.Adapter<RideAdapter.VH>() {

        // Currently tapped-open row — only one open at a time
        var expandedPosition = RecyclerView.NO_POSITION
        /**
         * Formats with the device's default locale and puts two spaces between the date and the
         * time.
         */
        private val dateFmt = SimpleDateFormat("EEE d MMM yyyy  HH:mm", Locale.getDefault())

        /**
         * Looks up each row view once per holder, so bind calls only set values.
         */
        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val tvDate         : TextView = view.findViewById(R.id.tvRideDate)
            val tvStatus       : TextView = view.findViewById(R.id.tvUploadStatus)
            val tvDur          : TextView = view.findViewById(R.id.tvDuration)
            val tvSamples      : TextView = view.findViewById(R.id.tvSamples)
            val tvSize         : TextView = view.findViewById(R.id.tvFileSize)
            val tvLaps         : TextView = view.findViewById(R.id.tvLaps)
            val tvFeedback     : TextView = view.findViewById(R.id.tvFeedback)
            val btnMap         : Button   = view.findViewById(R.id.btnViewOnMap)
            val layoutError    : View = view.findViewById(R.id.layoutUploadError)
            val tvUploadError  : TextView = view.findViewById(R.id.tvUploadError)
            val btnRetryUpload : Button   = view.findViewById(R.id.btnRetryUpload)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(layoutInflater.inflate(R.layout.item_ride, parent, false))

        override fun getItemCount() = rides.size

        /** Shows a fetched report in the row, if the row still shows the same ride. */
        fun onReportFetched(pos: Int, activity: RideHistoryActivity, h: VH, r: RideSummary, llm: String?, trackUrl: String?) {
            // Ensure ViewHolder is still showing the same ride
            if (expandedPosition == pos) {
                markwon.setMarkdown(
                    h.tvFeedback,
                    llm ?: "No coaching feedback available yet.\n(Analysis may still be processing.)"
                )
                // Update lap display if laps are now available for this ride
                lapsCache[r.id]?.let {
                    // Lap text is read from lapsCache rather than passed in, so it appears only if
                    // the cache holds it when this runs.
                    h.tvLaps.visibility = View.VISIBLE
                    h.tvLaps.text       = it
                }
                // A null URL leaves the button hidden, since bind already hid it before starting
                // the fetch.
                if (trackUrl != null) {
                    h.btnMap.visibility = View.VISIBLE
                    h.btnMap.setOnClickListener { openRideOnMap(trackUrl) }
                }
            }
        }

        override fun onBindViewHolder(h: VH, pos: Int) {
            val r          = rides[pos]
            val isExpanded = pos == expandedPosition

            h.tvDate.text    = dateFmt.format(Date(r.startMs))
            // Any status value other than UPLOADED or FAILED is shown as pending.
            h.tvStatus.text  = when (r.uploadStatus) {
                "UPLOADED" -> "☁ uploaded"
                "FAILED"   -> "⚠ upload failed"
                else       -> "📱 pending upload"
            }
            h.tvStatus.setTextColor(
                android.graphics.Color.parseColor(
                    if (r.uploadStatus == "FAILED") "#c0392b" else "#888888"
                )
            )
            val dur = r.durationS
            // Same hour rule as the live timer: 754 s shows as ⏱ 12:34.
            h.tvDur.text     = if (dur >= 3600) "⏱ %d:%02d:%02d".format(dur / 3600, (dur % 3600) / 60, dur % 60)
                               else             "⏱ %d:%02d".format(dur / 60, dur % 60)
            // Shows the first eight characters of the ride id, or the whole id if it is shorter.
            h.tvSamples.text = "📊 ${r.sampleCount} samples · ${r.id.take(8)}"

            val file = File(r.filePath)
            // Size comes from the file on disk, e.g. 2560 bytes shows as 2.5 KB, with a
            // missing-file notice otherwise.
            h.tvSize.text = if (file.exists()) "💾 %.1f KB".format(file.length() / 1024.0) else "💾 file missing"

            if (isExpanded) {
                // Show feedback section
                h.tvFeedback.visibility = View.VISIBLE
                // Colour, selectability and click listener are reset because a recycled holder may
                // still carry the sign-in link styling set below.
                h.tvFeedback.setTextColor(android.graphics.Color.parseColor("#2c3e50"))
                h.tvFeedback.setTextIsSelectable(true)
                h.tvFeedback.setOnClickListener(null)

                // Show / hide upload error banner
                if (r.uploadStatus == "FAILED") {
                    h.layoutError.visibility = View.VISIBLE
                    h.tvUploadError.text = "Upload error: ${r.lastError ?: "Unknown error"}"
                    // A retry marks the ride pending in the database, replaces the list entry with
                    // a pending copy, enqueues the upload worker and rebinds the row so the error
                    // banner disappears.
                    h.btnRetryUpload.setOnClickListener {
                        RideRepository(this@RideHistoryActivity).markPending(r.id)
                        rides[pos] = r.copy(uploadStatus = "PENDING", lastError = null)
                        RideUploadWorker.enqueue(this@RideHistoryActivity, r.id, r.filePath)
                        notifyItemChanged(pos)
                    }
                } else {
                    h.layoutError.visibility = View.GONE
                }

                // Show locally-cached lap summary immediately if available
                val localLaps = lapsCache[r.id]
                if (lapsCache.containsKey(r.id) && localLaps != null) {
                    h.tvLaps.visibility = View.VISIBLE
                    h.tvLaps.text       = localLaps
                } else {
                    h.tvLaps.visibility = View.GONE
                }

                // A key holding null still counts as fetched, so it renders as empty markdown
                // instead of starting a new request.
                if (feedbackCache.containsKey(r.id)) {
                    // Already fetched — render immediately
                    markwon.setMarkdown(h.tvFeedback, feedbackCache[r.id] ?: "")
                    val knownUrl = trackUrlCache[r.id]
                    if (knownUrl != null) {
                        h.btnMap.visibility = View.VISIBLE
                        h.btnMap.setOnClickListener { openRideOnMap(knownUrl) }
                    } else {
                        h.btnMap.visibility = View.GONE
                    }
                } else if (r.uploadStatus == "UPLOADED") {
                    // Not cached yet — show loading and fetch
                    h.tvFeedback.text   = "⏳ Loading coaching feedback…"
                    h.btnMap.visibility = View.GONE
                    // ReportFetchedCallback is passed where fetchReport expects its two-value
                    // result callback, together with this row's position, holder and ride.
                    fetchReport(r.id, ReportFetchedCallback(this, pos, this@RideHistoryActivity, h, r))
                } else {
                    h.btnMap.visibility = View.GONE
                    // Upload not done yet or not signed in
                    if (cognitoAuth.isSignedIn) {
                        h.tvFeedback.text = "⏳ Coaching feedback will appear here once the ride has been analysed."
                        h.tvFeedback.setTextColor(android.graphics.Color.parseColor("#888888"))
                        h.tvFeedback.setOnClickListener(null)
                    } else {
                        h.tvFeedback.text = "Sign in to get AI coaching feedback →"
                        h.tvFeedback.setTextColor(android.graphics.Color.parseColor("#1a73e8"))
                        h.tvFeedback.setOnClickListener {
                            AccountBottomSheet().show(supportFragmentManager, "AccountBottomSheet")
                        }
                    }
                }
            } else {
                // Collapsed — hide the detail views
                h.tvFeedback.visibility  = View.GONE
                h.tvLaps.visibility      = View.GONE
                h.btnMap.visibility      = View.GONE
                h.layoutError.visibility = View.GONE
            }

            // Tap to expand / collapse (only one open at a time)
            h.itemView.setOnClickListener {
                // isExpanded was captured at bind; e.g. with row 2 open, tapping row 5 sets 5 and
                // rebinds both, while tapping the open row again sets NO_POSITION.
                val prev = expandedPosition
                expandedPosition = if (isExpanded) RecyclerView.NO_POSITION else pos
                if (prev != RecyclerView.NO_POSITION) notifyItemChanged(prev)
                notifyItemChanged(pos)
            }
        }
    }

    // ── fetchReport ────────────────────────────────────────────────────
    /**
     * Fetches the GET /rides/{rideId}/report response, or serves it from the cache.
     * Passes (llmFeedback?, trackUrl?) to onResult.
     */
    private fun fetchReport(rideId: String, onResult: (String?, String?) -> Unit) {
        // A cache hit calls onResult straight away on the caller's thread, without a request.
        if (feedbackCache.containsKey(rideId)) {
            onResult(feedbackCache[rideId], trackUrlCache[rideId])
            return
        }
        val API_BASE = "https://rides-api.example"
        // lifecycleScope cancels the work if the activity is destroyed before it finishes.
        lifecycleScope.launch(Dispatchers.IO) {
            val token = cognitoAuth.freshIdToken()
            if (token == null) {
                // Without a token no request is sent; NoTokenReportClosure is run on the main
                // thread with onResult.
                withContext(Dispatchers.Main, NoTokenReportClosure(onResult))
                return@launch
            }
            val req = Request.Builder()
                .url("$API_BASE/rides/$rideId/report")
                .addHeader("Authorization", token)
                .build()
            // These holders start as null and are set inside the runCatching block, so any failure
            // or error response leaves all three null.
            val feedback = AtomicReference<String?>()
            val trackUrl = AtomicReference<String?>()
            val lapsText = AtomicReference<String?>()
            runCatching {
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use
                    val body  = resp.body?.string() ?: return@use
                    val ride  = JSONObject(body)
                    // optString returns an empty string for a missing key and the text "null" for
                    // a JSON null, so both are turned into Kotlin null.
                    feedback.set(ride.optString("llmFeedback").takeIf { it.isNotBlank() && it != "null" })
                    trackUrl.set(ride.optString("trackUrl")  .takeIf { it.isNotBlank() && it != "null" })

                    // Extract and format lap summary from any lap_* keys
                    val lapLines = mutableListOf<String>()
                    val keys = ride.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // Only keys starting with lap_ holding a JSON object are read; the track
                        // name falls back to the rest of the key.
                        if (!key.startsWith("lap_")) continue
                        val lapData   = ride.optJSONObject(key) ?: continue
                        val trackName = lapData.optString("trackName", key.removePrefix("lap_"))
                        val bestMs    = lapData.optLong("bestMs", -1)
                        val lapCount  = lapData.optInt("lapCount", 0)
                        // A lap entry needs a positive count and best time, e.g. bestMs 83456 with
                        // lapCount 3 gives 1:23.456 (3 laps).
                        if (lapCount > 0 && bestMs > 0) {
                            val secs = bestMs / 1000
                            val ms   = bestMs % 1000
                            lapLines += "🏁 $trackName: ${secs / 60}:${"%02d".format(secs % 60)}.${"%03d".format(ms)} (${lapCount} lap${if (lapCount != 1) "s" else ""})"
                        }
                    }
                    // Lines keep the JSON key iteration order, and the laps value stays null when
                    // no entry qualifies.
                    if (lapLines.isNotEmpty()) lapsText.set(lapLines.joinToString("\n"))
                }
            }
            // Runs on the main thread after both success and failure, passing the three holders
            // and onResult to CacheReportClosure.
            withContext(
                Dispatchers.Main,
                CacheReportClosure(this@RideHistoryActivity, rideId, feedback, trackUrl, lapsText, onResult)
            )
        }
    }

    /**
     * Adapts fetchReport to a one-value callback, dropping the track URL.
     */
    private fun fetchFeedback(rideId: String, onResult: (String?) -> Unit) =
        fetchReport(rideId) { llm, _ -> onResult(llm) }

    // ── Open in Map ────────────────────────────────────────────────────
    private fun openRideOnMap(trackUrl: String) {
        // Encode the entire trackUrl so special characters (&, ?, #, etc.)
        // don't corrupt the outer URL structure.
        val encoded = trackUrl
            .replace("%", "%25")   // must be first
            .replace("?", "%3F")
            .replace("&", "%26")
            .replace("#", "%23")
            .replace("+", "%2B")
            .replace(" ", "%20")
        // Percent is escaped first so the escapes added after it are not escaped twice; e.g. a
        // space becomes %20, not %2520. Only these six characters are changed.
        val mapUrl = "https://tracker.example/?rideTrack=$encoded"
        val intent = android.content.Intent(this, MainActivity::class.java)
        intent.putExtra("rideTrackUrl", mapUrl)
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task, delivering this
        // intent to it and finishing the activities above it, this one included.
        intent.addFlags(
            android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or
            android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        startActivity(intent)
    }
}
