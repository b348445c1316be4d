package com.quasarix.location

import android.Manifest
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.quasarix.stubs.ServerStandIn
import java.time.Duration
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Jobs 6 (nearby tracks sheet), 9 (map page bridge), 15 (record track) and 16 (place gate). */
@RunWith(RobolectricTestRunner::class)
class TrackJobsTest {

    /**
     * A getter, since Robolectric creates a new Application for each test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val lm get() = app.getSystemService(LocationManager::class.java)

    @Before fun setUp() = startStandIns()

    /**
     * Seeds a track directly through TrackApi with bearing 90 and width 10.0, returning its id.
     */
    private fun create(token: String, name: String, lat: Double, lon: Double) =
        TrackApi.createTrack(OkHttpClient(), token, CreateTrackRequest(name, lat, lon, 90, 10.0)).trackId

    /**
     * Sets the last known GPS location that screens read when they open, without delivering an
     * update to listeners.
     */
    private fun lastFix(lat: Double, lon: Double) =
        shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, Location(GPS_PROVIDER).apply { latitude = lat; longitude = lon })

    /** A GPS fix one second after the previous one (the app asks for fixes at 1 Hz). */
    private fun fix(lat: Double, accuracyM: Float) {
        // Advancing the looper clock first keeps fixes one second apart on SystemClock, so the
        // time fields read below match the advanced clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(lm).simulateLocation(Location(GPS_PROVIDER).apply {
            latitude = lat; longitude = 21.0; accuracy = accuracyM
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }

    /**
     * setup() takes the activity through create, start and resume before the racing tab is
     * selected.
     */
    private fun mainOnRacing(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { it.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_racing }

    @Test
    fun nearbyTracksSheetListsPansAndOffersOwnerActions() {
        // Made by a second account, so the rider does not own it and its row gets no menu.
        val theirs = create(signIn("other@example.com").idToken!!, "Theirs", 52.01, 21.0)
        val token = signIn(EMAIL).idToken!!
        val mine = create(token, "Mine", 52.0, 21.02)
        create(token, "Far", 52.2, 21.0)
        lastFix(52.0, 21.0)
        val main = mainOnRacing()
        val web = shadowOf(main.findViewById<WebView>(R.id.mapWebView))

        // The list fills asynchronously, so open waits until rows exist.
        fun open(): View {
            main.findViewById<View>(R.id.btnRacingSettings).performClick()
            idle()
            val view = (main.supportFragmentManager.findFragmentByTag("NearbyTracksBottomSheet") as NearbyTracksBottomSheet).requireView()
            val rv = view.findViewById<RecyclerView>(R.id.rvNearbyTracks)
            waitFor("nearby tracks") { rv.childCount > 0 }
            return view
        }
        // Searches only the rows laid out as children, matching by name; single fails if there are
        // none or duplicates.
        fun row(view: View, name: String): View = view.findViewById<RecyclerView>(R.id.rvNearbyTracks).let { rv ->
            (0 until rv.childCount).map { rv.getChildAt(it) }.single { it.findViewById<TextView>(R.id.tvTrackName).text == name }
        }
        // Every owner menu must list exactly these three items in this order before the chosen one
        // is clicked by title.
        fun menu(view: View, item: String, track: String = "Mine") {
            row(view, track).findViewById<View>(R.id.btnTrackMenu).performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            val items = (0 until popup.menu.size()).map { popup.menu.getItem(it) }
            assertEquals(listOf("Edit gate", "Rerecord", "Delete"), items.map { it.title.toString() })
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(items.single { it.title == item })
            idle()
        }

        var sheet = open()
        // Far lies 0.2° north, about 22 km away, and is not listed; Theirs and Mine are.
        assertEquals(2, sheet.findViewById<RecyclerView>(R.id.rvNearbyTracks).adapter!!.itemCount)
        // Theirs is 0.01° of latitude north of the fix, about 1112 m, shown rounded to one decimal
        // place.
        assertEquals("1.1 km away", row(sheet, "Theirs").findViewById<TextView>(R.id.tvTrackDist).text.toString())
        assertEquals(View.GONE, row(sheet, "Theirs").findViewById<View>(R.id.btnTrackMenu).visibility)
        assertEquals(View.VISIBLE, row(sheet, "Mine").findViewById<View>(R.id.btnTrackMenu).visibility)
        row(sheet, "Theirs").performClick()
        idle()
        // Tapping a row refreshes that track's gates and flies the map to it at zoom 16.
        assertTrue(web.lastEvaluatedJavascript.contains("refreshTrackGates('$theirs')"))
        assertTrue(web.lastEvaluatedJavascript.contains("map.flyTo([52.01, 21.0], 16)"))

        menu(open(), "Edit gate")
        val gateEdit = "if(window.startGateEdit) window.startGateEdit({\"trackId\":\"$mine\""
        assertTrue(web.lastEvaluatedJavascript.startsWith(gateEdit))
        // From the Tracking tab, the editor opens once the coach page has loaded.
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_tracking
        menu(open(), "Edit gate")
        assertEquals("https://tracker.example/coach.html", web.lastLoadedUrl)
        // Simulates the page finishing its load, which releases the pending gate editor script.
        web.webViewClient.onPageFinished(main.findViewById(R.id.mapWebView), web.lastLoadedUrl)
        assertTrue(web.lastEvaluatedJavascript.startsWith(gateEdit))

        // Clears earlier intents so that nextStartedActivity returns the one Rerecord starts.
        shadowOf(main).clearNextStartedActivities()
        menu(open(), "Rerecord")
        val rerecord = shadowOf(main).nextStartedActivity
        assertEquals(RecordTrackActivity::class.java.name, rerecord.component!!.className)
        assertEquals(mine, rerecord.getStringExtra(RecordTrackActivity.EXTRA_TRACK_ID))
        assertEquals("Mine", rerecord.getStringExtra(RecordTrackActivity.EXTRA_TRACK_NAME))

        // A track deleted elsewhere meanwhile fails, after the sheet was closed: the app goes on.
        val gone = create(token, "Gone", 52.0, 21.01)
        // Opens the confirmation dialog for Gone, which is then deleted directly so that the app's
        // own request fails.
        menu(open(), "Delete", "Gone")
        TrackApi.deleteTrack(OkHttpClient(), token, gone)
        val crashes = mutableListOf<Throwable>()
        // Uncaught exceptions are collected instead of ending the run, and the previous handler is
        // restored afterwards.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        synchronized(ServerStandIn) {     // the server answers once the sheet is closed
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            (main.supportFragmentManager.findFragmentByTag("NearbyTracksBottomSheet") as DialogFragment).dismiss()
            // Runs the dismissal at once, so the sheet is gone before the lock is released.
            main.supportFragmentManager.executePendingTransactions()
        }
        // Sleeps 50 ms and idles the looper up to 60 times, and stops sleeping as soon as a crash
        // arrives.
        repeat(60) { if (crashes.isEmpty()) { Thread.sleep(50); idle() } }   // the answer, within 3 s
        Thread.setDefaultUncaughtExceptionHandler(handler)
        // Comparing against an empty list puts any caught throwables in the failure message.
        assertEquals(emptyList<Throwable>(), crashes)

        sheet = open()
        menu(sheet, "Delete")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the track deleted") { ServerStandIn.tracks.none { it.trackId == mine } }
        // One row remains, Theirs, since Mine is now deleted and Gone already was.
        waitFor("the row removed") { sheet.findViewById<RecyclerView>(R.id.rvNearbyTracks).adapter!!.itemCount == 1 }

        sheet.findViewById<Button>(R.id.btnRecordNewTrack).performClick()
        val record = shadowOf(main).nextStartedActivity
        assertEquals(RecordTrackActivity::class.java.name, record.component!!.className)
        // A new recording carries no track id, unlike Rerecord.
        assertNull(record.getStringExtra(RecordTrackActivity.EXTRA_TRACK_ID))
    }

    @Test
    fun mapPageBridgeOpensRecordTrackAndSavesMovedGate() {
        val id = create(signIn(EMAIL).idToken!!, "Gate", 52.0, 21.0)
        val main = mainOnRacing()
        val web = main.findViewById<WebView>(R.id.mapWebView)
        // The page reaches the activity through the interface registered under the name Android;
        // calling it directly stands in for the page's script.
        val bridge = shadowOf(web).getJavascriptInterface("Android") as MainActivity.AndroidBridge

        shadowOf(main).clearNextStartedActivities()
        bridge.createTrack(52.0, 21.0)
        idle()
        assertEquals(RecordTrackActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // The arguments are track id, latitude, longitude, bearing and width, as the check below
        // against the stored track shows.
        bridge.onGateSaved(id, 52.001, 21.002, 135.0, 14.0)
        waitFor("the gates refreshed") {
            shadowOf(web).lastEvaluatedJavascript == "if(window.refreshTrackGates) window.refreshTrackGates('$id')"
        }
        val t = ServerStandIn.tracks.single()
        // Bearing is stored as a whole number, so it is widened to Double to be compared in one
        // list.
        assertEquals(listOf(52.001, 21.002, 135.0, 14.0), listOf(t.lat, t.lon, t.bearing.toDouble(), t.widthM))
    }

    @Test
    fun recordTrackNeedsSignInAccurateFixThirtySecondsAndName() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true)
        fun open(intent: Intent = Intent(app, RecordTrackActivity::class.java)) =
            Robolectric.buildActivity(RecordTrackActivity::class.java, intent).setup().get()
        // Without a signed-in account the screen finishes at once and shows the toast below.
        assertTrue(open().isFinishing)
        assertEquals("Sign in required to record tracks", ShadowToast.getTextOfLatestToast())

        // A new track and a rerecord, side by side: the screen times the recording by the wall clock.
        val old = create(signIn(EMAIL).idToken!!, "Old loop", 52.5, 21.5)
        val fresh = open()
        val again = open(Intent(app, RecordTrackActivity::class.java)
            .putExtra(RecordTrackActivity.EXTRA_TRACK_ID, old).putExtra(RecordTrackActivity.EXTRA_TRACK_NAME, "Old loop"))
        // The rerecord screen prefills the name from its extra.
        assertEquals("Old loop", again.findViewById<EditText>(R.id.etTrackName).text.toString())
        val startStop = listOf(fresh, again).map { it.findViewById<Button>(R.id.btnStartStop) }
        // A fix at 20 m accuracy leaves Start disabled; the next one, at 5 m, enables it.
        fix(52.0, 20f)
        assertTrue(startStop.none { it.isEnabled })
        fix(52.0001, 5f)
        startStop.forEach { assertTrue(it.isEnabled); it.performClick() }
        // Five more fixes, five seconds in all, are still short of the 30 s that Stop needs.
        for (i in 2..6) fix(52.0 + i * 0.0001, 5f)
        assertTrue(startStop.none { it.isEnabled })
        // Only real time counts here, so the test sleeps the full 30 s; the fix after it lets the
        // screens update.
        Thread.sleep(30_000)
        fix(52.0 + 7 * 0.0001, 5f)
        startStop.forEach { assertEquals("⏹ Stop & Save", it.text.toString()); assertTrue(it.isEnabled); it.performClick() }

        val name = fresh.findViewById<EditText>(R.id.etTrackName)
        fresh.findViewById<Button>(R.id.btnSave).performClick()
        // An empty name stops the save and puts an error on the field.
        assertEquals("Track name required", name.error.toString())
        name.setText("Loop")
        fresh.findViewById<Button>(R.id.btnSave).performClick()
        waitFor("the new track") { ServerStandIn.tracks.size == 2 }
        again.findViewById<Button>(R.id.btnSave).performClick()
        waitFor("the track replaced") { ServerStandIn.tracks.first().trace.isNotEmpty() }
        // The trace starts at the fix after Start (i = 2); the Start fix at 52.0001 becomes the
        // gate instead, as checked below.
        val trace = (2..7).map { 52.0 + it * 0.0001 }
        val (replaced, loop) = ServerStandIn.tracks
        assertEquals(listOf(old, "Old loop", "Loop"), listOf(replaced.trackId, replaced.name, loop.name))
        ServerStandIn.tracks.forEach { assertEquals(listOf(52.0001, 21.0), listOf(it.lat, it.lon)); assertEquals(trace, it.trace.map { p -> p.lat }) }

        val move = open()
        // This fix, at 52.02, is the position the chosen track's gate is moved to.
        fix(52.02, 5f)
        move.findViewById<Button>(R.id.btnMoveGate).performClick()
        waitFor("the track picker") { ShadowAlertDialog.getLatestAlertDialog() != null }
        // Picks the first track offered; the toast must name whichever track now has its gate at
        // 52.02.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitFor("the gate moved") { ShadowToast.getTextOfLatestToast().endsWith("moved!") }
        assertEquals("✅ Gate for \"${ServerStandIn.tracks.single { it.lat == 52.02 }.name}\" moved!", ShadowToast.getTextOfLatestToast())

        // Leaving while recording stops the GPS.
        val leaving = Robolectric.buildActivity(RecordTrackActivity::class.java).setup()
        fix(52.03, 5f)
        leaving.get().findViewById<Button>(R.id.btnStartStop).performClick()
        // Counts location listeners while recording, so the check below shows that destroy removed
        // exactly one.
        val listeners = shadowOf(lm).getLocationUpdateListeners().size
        leaving.pause().stop().destroy()
        assertEquals(listeners - 1, shadowOf(lm).getLocationUpdateListeners().size)
    }

    @Test
    fun placeGateFromLastFixChecksBearingAndCreatesTrack() {
        signIn(EMAIL)
        lastFix(45.5, 7.25)
        val gate = Robolectric.buildActivity(PlaceGateActivity::class.java).setup().get()
        // The last known fix is shown with six decimal places.
        assertEquals("45.500000, 7.250000", gate.findViewById<TextView>(R.id.tvGpsPosition).text.toString())
        gate.findViewById<EditText>(R.id.etTrackName).setText("Hill")
        val bearing = gate.findViewById<EditText>(R.id.etBearing)
        val create = gate.findViewById<Button>(R.id.btnCreateTrack)
        bearing.setText("360")
        create.performClick()
        assertEquals("Enter bearing 0–359", bearing.error.toString())
        // A bearing of 360 is rejected with a field error and leaves the button usable.
        assertTrue(create.isEnabled)

        bearing.setText("45")
        // Width comes from the seek bar, so progress 12 is stored as 12.0.
        gate.findViewById<SeekBar>(R.id.seekWidth).progress = 12
        create.performClick()
        waitFor("the track created") { ServerStandIn.tracks.isNotEmpty() }
        val t = ServerStandIn.tracks.single()
        // Whole-record equality checks name, position, bearing, width and owner at once; only the
        // id is taken from the result.
        assertEquals(ServerStandIn.Track(t.trackId, "Hill", 45.5, 7.25, 45, 12.0, ServerStandIn.userId(EMAIL)!!), t)
    }

    private companion object {
        const val EMAIL = "rider@example.com"
    }
}
