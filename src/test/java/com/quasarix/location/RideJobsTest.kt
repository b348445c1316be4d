package com.quasarix.location

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.workDataOf
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.quasarix.stubs.ServerStandIn
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Rides end to end against the server stand-in: the ride button (job 4), My Rides' recording and
 * account (11), its list with feedback, laps and upload error (12) and "View on map" (10), swipe to
 * delete (13), and the upload with its background retries (24).
 */
@RunWith(RobolectricTestRunner::class)
class RideJobsTest {

    /**
     * Read on each use so it always names the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val rider = "rider@example.com"

    @Before fun setUp() {
        startStandIns()
        startWorkManager()
    }

    /** No ride left recording, and no callback into a finished screen (RideRecorder is global). */
    @After fun tearDown() {
        RideRecorder.onLocationServiceStopped()
        // Stopping the location service ends any ride, but its file is saved asynchronously, so
        // this waits for IDLE rather than assuming it.
        while (RideRecorder.state != RideRecorder.State.IDLE) Thread.sleep(10)
        RideRecorder.onRideFinished = null
        stopWorkManager()
    }

    /** A finished ride file with a GPS record at each (lat, lon), 20 ms apart. */
    private fun rideFile(vararg points: Pair<Double, Double>): File {
        // Every ride built here reuses one spill path in filesDir; finalise writes the gzip file,
        // and the random name keeps rides in one test apart.
        val buffer = RideBuffer(File(app.filesDir, "spill.msgpack"))
        for ((lat, lon) in points) { buffer.addGps(lat, lon, 300.0, 4f); Thread.sleep(20) }
        return File(app.filesDir, "ride-${UUID.randomUUID()}.msgpack.gz").also { buffer.finalise(it) }
    }

    /** Stores a ride and uploads it as a finished ride is, waiting until it is uploaded. */
    private fun uploadedRide(repo: RideRepository, auth: CognitoAuthManager, id: String, file: File, startMs: Long, durationS: Int) {
        // The end time is start plus the duration, so 754 s gives an end 754 000 ms later, which
        // the list later shows as 12:34.
        repo.insertRide(id, startMs, startMs + durationS * 1000L, file, 3)
        // Upload is asynchronous; the poll on the stored status is what makes the ride usable by
        // the caller.
        RideUploader(app, repo, auth).upload(id, file)
        waitFor("the ride uploaded") { ride(repo, id).uploadStatus == "UPLOADED" }
    }

    /**
     * Fails the test if the id is absent or stored twice.
     */
    private fun ride(repo: RideRepository, id: String) = repo.allRides().single { it.id == id }

    /**
     * Upload jobs are tagged per ride, so this lists only the jobs for that ride id.
     */
    private fun uploadJobs(id: String) = WorkManager.getInstance(app).getWorkInfosByTag("ride_upload_$id").get()

    /**
     * Null when no dialog was shown, when it is not an AlertDialog, or when it has been dismissed.
     */
    private fun shownDialog() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun visible(v: View, id: Int) = v.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun rideButtonAsksSaveOrDiscardForAShortRideAndUploadsASavedOne() {
        signIn(rider)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_racing
        val button = main.findViewById<View>(R.id.btnStartStopRide)
        fun shortRide(): AlertDialog {
            // Remembering the previous dialog lets the wait below ignore the first ride's dialog
            // when the second ride ends.
            val before = ShadowDialog.getLatestDialog()
            button.performClick()
            assertEquals(RideRecorder.State.RECORDING, RideRecorder.state)
            // The second click ends a ride lasting well under a minute, which must raise the
            // save-or-discard dialog with "0 min".
            button.performClick()
            waitFor("the short ride dialog") { shownDialog().let { it != null && it !== before } }
            val dialog = shownDialog()!!
            assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("This ride was only 0 min"))
            return dialog
        }

        // Negative discards: no repository row, no upload and no gzip ride file may remain.
        shortRide().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(main.rideRepository.allRides().isEmpty() && ServerStandIn.uploadedRideIds.isEmpty())
        assertTrue(app.filesDir.listFiles()!!.none { it.name.endsWith(".msgpack.gz") })

        shortRide().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val id = RideRecorder.rideId
        val saved = main.rideRepository.allRides().single()
        assertEquals(id, saved.id)
        waitFor("the saved ride uploaded") { ride(main.rideRepository, id).uploadStatus == "UPLOADED" }
        assertArrayEquals(saved.file.readBytes(), ServerStandIn.uploadedRide(id))
    }

    @Test
    fun myRidesStartsAndEndsARideWithALiveTimerAndOpensTheAccount() {
        signIn(rider)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_coach
        // Choosing the coach tab starts RideHistoryActivity; its started intent is used to build
        // that screen here.
        val rides = Robolectric.buildActivity(RideHistoryActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val root = rides.findViewById<View>(android.R.id.content)
        val button = rides.findViewById<Button>(R.id.btnStartStopRide)
        assertEquals("Not recording", text(root, R.id.tvRecordingStatus))

        button.performClick()
        assertEquals("End ride", button.text.toString())
        assertEquals("Recording…", text(root, R.id.tvRecordingStatus))
        assertEquals("0:00", text(root, R.id.tvRecordingTimer))
        assertTrue(visible(root, R.id.recordingDot))
        // The sleep lets more than a second of real time pass and idleFor then runs the
        // main-looper work due in that second, so the timer reads 0:01.
        Thread.sleep(1100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("0:01", text(root, R.id.tvRecordingTimer))

        button.performClick()
        assertEquals("Start ride", button.text.toString())
        // Ending the ride clears the timer text and hides the dot, not just changes the label.
        assertEquals("", text(root, R.id.tvRecordingTimer))
        assertFalse(visible(root, R.id.recordingDot))

        // A ride ended elsewhere (the main screen's button) and saved shows so at the next tick.
        button.performClick()
        // Stopping through RideRecorder rather than this button checks that the screen learns of
        // the change only from its periodic tick.
        RideRecorder.stopRide()
        // The looper is not run while waiting, so the screen cannot update until the one-second
        // idle below.
        waitFor("the ride saved", runLooper = false) { RideRecorder.state == RideRecorder.State.IDLE }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("Start ride", "Not recording", ""),
            listOf(button.text.toString(), text(root, R.id.tvRecordingStatus), text(root, R.id.tvRecordingTimer)))

        val account = rides.findViewById<Button>(R.id.btnAccount)
        assertEquals("Signed in as $rider →", account.text.toString())
        account.performClick()
        idle()
        // The sheet's view exists only after idle has committed the fragment transaction.
        val sheet = (rides.supportFragmentManager.findFragmentByTag("AccountBottomSheet") as AccountBottomSheet).requireView()
        assertTrue(visible(sheet, R.id.layoutSignedIn))
        assertEquals("Signed in as $rider", text(sheet, R.id.tvSignedInAs))
    }

    @Test
    fun savedRidesShowFeedbackLapsAndMapOrTheUploadErrorWithRetry() {
        val auth = signIn(rider)
        val repo = RideRepository(app)
        // freshIdToken suspends, so runBlocking gets the token for the direct track creation call.
        val token = runBlocking { auth.freshIdToken()!! }
        TrackApi.createTrack(OkHttpClient(), token, CreateTrackRequest("Home straight", 45.0, 7.0, 90, 12.0))
        val up = "0c5a9d3e-7b21-4f6a-9e0d-2a1b3c4d5e6f"
        val file = rideFile(45.0 to 6.999, 45.0 to 7.001, 45.0 to 6.999)   // through the gate and back
        uploadedRide(repo, auth, up, file, 1_699_963_200_000, 754)
        val failed = "9b8a7c6d-0000-4000-8000-000000000000"
        // This ride starts earlier than the uploaded one, so it is expected at position 1, after
        // the later ride.
        repo.insertRide(failed, 1_690_000_000_000, 1_690_000_060_000, rideFile(45.0 to 7.0), 1)
        repo.markFailed(failed, "S3 PUT 503")

        val rides = Robolectric.buildActivity(RideHistoryActivity::class.java).setup().get()
        val rv = rides.findViewById<RecyclerView>(R.id.rvRides)
        fun row(pos: Int): View {
            // Scrolling then idling makes the RecyclerView bind a holder for that position before
            // it is looked up.
            rv.scrollToPosition(pos)
            idle()
            return rv.findViewHolderForAdapterPosition(pos)!!.itemView
        }
        row(0).let {
            // Row 0 is the uploaded ride: its start time gives the date, 754 s gives 12:34, and
            // the sample text ends with the first eight characters of its id.
            assertTrue(text(it, R.id.tvRideDate).startsWith("Tue 14 Nov 2023"))
            assertEquals("☁ uploaded", text(it, R.id.tvUploadStatus))
            assertEquals("⏱ 12:34", text(it, R.id.tvDuration))
            assertEquals("📊 3 samples · 0c5a9d3e", text(it, R.id.tvSamples))
            // File size is bytes divided by 1024 to one decimal, so a 2 150-byte file would show
            // 2.1 KB.
            assertEquals("💾 %.1f KB".format(file.length() / 1024.0), text(it, R.id.tvFileSize))
            assertFalse(visible(it, R.id.tvFeedback))
            // Clicking expands the row; feedback and the map button appear only once the ride's
            // feedback has loaded, hence the wait.
            it.performClick()
        }
        waitFor("the ride feedback") { visible(row(0), R.id.btnViewOnMap) }
        val feedback = text(row(0), R.id.tvFeedback)
        assertTrue(feedback, feedback.startsWith("Ride summary") && "Records: 3 (g: 3)" in feedback)
        // The ride's three points are 20 ms apart, so the one lap takes well under a second and
        // reads 0:00 with three digits of milliseconds.
        assertTrue(Regex("🏁 Home straight: 0:00\\.\\d{3} \\(1 lap\\)").matches(text(row(0), R.id.tvLaps)))

        row(0).findViewById<Button>(R.id.btnViewOnMap).performClick()
        // The intent from "View on map" is kept and replayed into a running main screen below.
        val intent = shadowOf(rides).nextStartedActivity

        assertEquals("⚠ upload failed", text(row(1), R.id.tvUploadStatus))
        row(1).performClick()
        idle()
        assertTrue(visible(row(1), R.id.layoutUploadError))
        assertEquals("Upload error: S3 PUT 503", text(row(1), R.id.tvUploadError))
        // Retry resets the row to PENDING with no error and enqueues exactly one upload job for
        // that ride.
        row(1).findViewById<Button>(R.id.btnRetryUpload).performClick()
        assertEquals("PENDING", ride(repo, failed).uploadStatus)
        assertNull(ride(repo, failed).lastError)
        assertEquals(WorkInfo.State.ENQUEUED, uploadJobs(failed).single().state)
        // The row text changes only after the looper runs the rebind.
        idle()
        assertEquals("📱 pending upload", text(row(1), R.id.tvUploadStatus))

        // Job 10: "View on map" opens the ride's track in the running main screen's map.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val map = shadowOf(main.get().findViewById<WebView>(R.id.mapWebView))
        // newIntent delivers the intent to the already created activity, whose map must load the
        // ride's track URL built from the ride id.
        main.newIntent(intent)
        val rideMap = "https://tracker.example/?rideTrack=https://rides-bucket.example/tracks/$up.geojson"
        assertEquals(rideMap, map.lastLoadedUrl)
        // A rideTrackUrl extra pointing elsewhere must leave the loaded URL unchanged.
        main.newIntent(Intent(intent).putExtra("rideTrackUrl", "https://elsewhere.example/?rideTrack=x"))
        assertEquals(rideMap, map.lastLoadedUrl)
    }

    @Test
    fun swipingARideDeletesItsFileRowAndServerCopy() {
        val auth = signIn(rider)
        val repo = RideRepository(app)
        val id = "5e1f0a2b-3c4d-4e5f-8a9b-0c1d2e3f4a5b"
        val file = rideFile(45.0 to 7.0)
        uploadedRide(repo, auth, id, file, 1_699_963_200_000, 60)
        val rides = Robolectric.buildActivity(RideHistoryActivity::class.java).setup().get()
        val rv = rides.findViewById<RecyclerView>(R.id.rvRides)
        idle()

        // Drag the row leftwards across the list, as a finger does.
        val row = rv.findViewHolderForAdapterPosition(0)!!.itemView
        // The drag runs along the row's vertical middle so every event lands on that row.
        val y = row.top + row.height / 2f
        val down = SystemClock.uptimeMillis()
        // All events share one down time while each event time advances 10 ms, as a single gesture
        // needs.
        var t = down
        fun touch(action: Int, x: Float) {
            rv.dispatchTouchEvent(MotionEvent.obtain(down, t, action, x, y, 0))
            t += 10
        }
        touch(MotionEvent.ACTION_DOWN, rv.width - 10f)
        // Moves start 30 px from the right edge and step 20 px left to 0, so a 300 px list gives
        // moves at 270, 250 … 10.
        for (x in rv.width - 30 downTo 0 step 20) touch(MotionEvent.ACTION_MOVE, x.toFloat())
        touch(MotionEvent.ACTION_UP, 0f)
        // Each poll idles the looper 100 ms so swipe handling and its animation can finish.
        waitFor("the ride deleted") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); repo.allRides().isEmpty() }

        assertFalse(file.exists())
        assertTrue(visible(rides.findViewById(android.R.id.content), R.id.tvEmpty))
        // The server delete is checked separately and polled, since it completes after the local
        // row is gone.
        waitFor("the server copy deleted") { ServerStandIn.uploadedRide(id) == null }
    }

    @Test
    fun failedUploadIsRetriedInTheBackgroundAndGivenUpOnTheThirdFailure() {
        val auth = signIn(rider)
        val repo = RideRepository(app)
        val id = "7d6c5b4a-1111-4222-8333-444455556666"
        val file = rideFile(45.0 to 7.0)
        repo.insertRide(id, 1_699_963_200_000, 1_699_963_800_000, file, 1)
        ServerStandIn.failUploads = true
        RideUploader(app, repo, auth).upload(id, file)
        // The job starts from the main looper, so it waits until the failure is cleared.
        waitFor("the upload job", runLooper = false) { uploadJobs(id).isNotEmpty() }
        // Once the job exists the immediate attempt has already marked the ride FAILED with
        // nothing on the server.
        assertEquals("FAILED", ride(repo, id).uploadStatus)
        assertNull(ServerStandIn.uploadedRide(id))

        ServerStandIn.failUploads = false
        waitFor("the upload job succeeded") { uploadJobs(id).single().state == WorkInfo.State.SUCCEEDED }
        assertEquals("UPLOADED", ride(repo, id).uploadStatus)
        assertArrayEquals(file.readBytes(), ServerStandIn.uploadedRide(id))

        // The job's attempts 1 and 2 ask WorkManager to retry; the third failure gives up.
        val next = "7d6c5b4a-2222-4222-8333-444455556666"
        repo.insertRide(next, 1_699_963_200_000, 1_699_963_800_000, file, 1)
        ServerStandIn.failUploads = true
        // n is the job's run attempt count: 1 is the second run, which asks to retry and keeps
        // PENDING; 2 is the third, which fails and records the server's error.
        fun attempt(n: Int) = runBlocking { uploadJob(next, file, n).doWork() }
        assertEquals(ListenableWorker.Result.retry(), attempt(1))
        assertEquals("PENDING", ride(repo, next).uploadStatus)
        assertEquals(ListenableWorker.Result.failure(), attempt(2))
        assertEquals("FAILED", ride(repo, next).uploadStatus)
        assertEquals("S3 PUT 503", ride(repo, next).lastError)
    }

    /** The upload job for [rideId] on its run [attempt] (0 for the first), as WorkManager builds it. */
    private fun uploadJob(rideId: String, file: File, attempt: Int): RideUploadWorker {
        // Uses the running WorkManager's executors and worker factory; the progress and foreground
        // updaters return futures that are never completed.
        val wm = WorkManagerImpl.getInstance(app)
        return RideUploadWorker(app, WorkerParameters(
            UUID.randomUUID(),
            workDataOf(RideUploadWorker.KEY_RIDE_ID to rideId, RideUploadWorker.KEY_FILE_PATH to file.path),
            emptyList(), WorkerParameters.RuntimeExtras(), attempt,
            wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
            { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() }
        ))
    }
}
