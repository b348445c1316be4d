/*
 * Tests the main screen and its services from end to end: start-up with permission, map, service,
 * pending upload and update install; the tracking sheet; the bike sheet; the picture-in-picture
 * map; and LocationService. Servers are ServerStandIn, and location comes from the shadow
 * LocationManager. Screens opened through open() are closed in reverse order in tearDown. The
 * global RideRecorder, the shared BLE manager and the server are also reset there, so no state
 * passes to the next test. Robolectric only records service starts and binds, so helpers deliver
 * the start and answer binds with a real LocationService instance.
 */
package com.quasarix.location

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.quasarix.stubs.*
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.msgpack.core.MessagePack
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The main screen's start-up (job 1), tracking sheet (5), bike sheet (7), PiP map (17) and location service (22). */
@RunWith(RobolectricTestRunner::class)
class MainJobsTest {

    /**
     * Getters, so each access uses the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences(Constants.PREFS_NAME, 0)
    /**
     * Close actions for every opened activity, run by tearDown.
     */
    private val closers = mutableListOf<() -> Unit>()

    @Before fun setUp() {
        startStandIns()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** Screens closed, and the recorder (global) left with the location service stopped and no ride. */
    @After fun tearDown() {
        // Closes the most recently opened screen first.
        closers.reversed().forEach { it() }
        StarkActivity.bleManager.close()
        RideRecorder.onLocationServiceStopped()
        while (RideRecorder.state == RideRecorder.State.STOPPED) Thread.sleep(10)
        // Clears the ride callback so a later ride cannot reach this test's latch or file
        // variable.
        RideRecorder.onRideFinished = null
        ServerStandIn.reset()
    }

    /**
     * Builds the activity through the full lifecycle and registers its controller's close for
     * tearDown.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().also { closers += it::close }.get()

    private fun visible(v: View) = v.visibility == View.VISIBLE

    /**
     * idle() lets the click's fragment transaction commit before the sheet is looked up by tag.
     */
    private fun sheet(main: MainActivity, button: Int, tag: String): View {
        main.findViewById<View>(button).performClick()
        idle()
        return (main.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.click(id: Int) { findViewById<View>(id).performClick(); idle() }

    /** Plays the system's part for LocationService: binding answers with this running service's binder. */
    private fun locationService(): ServiceController<LocationService> =
        Robolectric.buildService(LocationService::class.java).create().also {
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, LocationService::class.java), it.get().onBind(null))
        }

    /** Delivers the oldest recorded start of the service to it, as the system would. */
    private fun ServiceController<LocationService>.deliverStart() {
        // nextStartedService removes the oldest recorded start, so calling this again delivers the
        // next start.
        withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        idle()
    }

    /**
     * The simulated fix is stamped with the current time, with fixed altitude, accuracy and speed.
     */
    private fun gps(lat: Double, lon: Double, bearing: Float = 0f) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; altitude = 250.0; accuracy = 4f; this.bearing = bearing; speed = 8f
            time = System.currentTimeMillis()
        })
        idle()
    }

    /** GPS fixes until the location WebSocket (connecting in the background) has sent one for [group]. */
    private fun awaitSocketPosition(group: String, nickname: String) = waitFor("WebSocket position of $group") {
        gps(45.1, 7.1)
        ServerStandIn.socketPositions.any { it.group == group && it.nickname == nickname && it.lat == 45.1 }
    }

    @Test
    fun job1_startUpLoadsMapStartsServiceUploadsPendingAndInstallsUpdate() {
        // Stored group and nickname decide the map address and the service extras checked below.
        prefs.edit().putString(Constants.PREF_GROUP_CODE, "G1").putString(Constants.PREF_NICKNAME, "Ann").commit()
        signIn("rider@example.com")
        val gz = File(app.filesDir, "pending.msgpack.gz")
        // Builds a real one-point ride file to be uploaded at start-up.
        RideBuffer(File(app.filesDir, "pending.spill")).apply { addGps(45.0, 7.0, 250.0, 4f) }.finalise(gz)
        RideRepository(app).insertRide("pending-ride", 0L, 60_000L, gz, 1)
        // The server announces a newer version, so start-up offers an update.
        ServerStandIn.announcedVersion = ServerStandIn.Version(168, "1.6.8", "https://tracker.example/app-1.6.8.apk")

        // First launch: location is asked for, and tracking starts once it is granted.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val main = open(MainActivity::class.java)
        val asked = shadowOf(main).lastRequestedPermission
        // Clears earlier service starts so the next one read is the start that follows the grant.
        shadowOf(app).clearStartedServices()
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // Robolectric shows no permission dialog, so the activity's result callback is called
        // directly with every permission granted.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        idle()
        // Group and nickname appear as query parameters of the map page.
        assertEquals("https://tracker.example/tracking.html?pip=1&group=G1&me=Ann", shadowOf(main.mapWebView).lastLoadedUrl)
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationService::class.java.name, started.component!!.className)
        assertEquals("G1", started.getStringExtra(Constants.EXTRA_GROUP_CODE))
        waitFor("pending ride uploaded") { "pending-ride" in ServerStandIn.uploadedRideIds }

        waitFor("update dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val dm = app.getSystemService(DownloadManager::class.java)
        // The download is the only one queued, so the first row holds its id.
        val id = dm.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        val request = shadowOf(shadowOf(dm).getRequest(id))
        assertEquals("https://tracker.example/app-1.6.8.apk", request.uri.toString())
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // Clears earlier activity starts so only an install started by the completion is seen.
        shadowOf(app).clearNextStartedActivities()
        /** The download provider, another app, announces it: only exported receivers hear it. */
        fun complete(id: Long) {
            val done = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
            // Receivers registered as not exported are skipped, just as a broadcast from another
            // app would skip them.
            shadowOf(app).registeredReceivers
                .filter { it.intentFilter.hasAction(done.action) && it.flags and Context.RECEIVER_NOT_EXPORTED == 0 }
                .forEach { it.broadcastReceiver.onReceive(it.context, done) }
            idle()
        }
        // A completion for a different id must start nothing.
        complete(id + 1)   // another download
        assertNull(shadowOf(app).nextStartedActivity)
        complete(id)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The matching completion opens the downloaded file as a package to install.
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun job5_trackingSheetChecksFieldsStartsAndStopsSharing_pushLinkOnceTopicNamed() {
        val main = open(MainActivity::class.java)
        val service = locationService()
        shadowOf(app).clearStartedServices()
        var sheet = sheet(main, R.id.btnTrackingSettings, "TrackingBottomSheet")
        // Each toggle with a field missing is refused with a toast, before any start.
        sheet.click(R.id.btnToggle)
        assertEquals("Enter a group code", ShadowToast.getTextOfLatestToast())
        sheet.findViewById<EditText>(R.id.etGroupCode).setText("G5")
        sheet.click(R.id.btnToggle)
        assertEquals("Enter a nickname", ShadowToast.getTextOfLatestToast())
        sheet.findViewById<EditText>(R.id.etNickname).setText("Bea")
        sheet.click(R.id.btnToggle)
        // The toggle only records a start, so it is delivered here for the service to run.
        service.deliverStart()
        assertTrue(main.isTrackingRunning())
        assertEquals("Stop Tracking", sheet.text(R.id.btnToggle))
        assertEquals("https://tracker.example/tracking.html?pip=1&group=G5&me=Bea", shadowOf(main.mapWebView).lastLoadedUrl)
        awaitSocketPosition("G5", "Bea")
        fun shareColor() = main.findViewById<ImageView>(R.id.btnTrackingSettings).colorFilter
        // The tracking button is green while the location socket is connected.
        assertEquals(PorterDuffColorFilter(Color.parseColor("#4CAF50"), PorterDuff.Mode.SRC_ATOP), shareColor())
        // A dropped connection is made again 5 s later.
        ServerStandIn.dropSockets()
        waitFor("the drop noticed") { shareColor() == PorterDuffColorFilter(Color.parseColor("#333333"), PorterDuff.Mode.SRC_ATOP) }
        // Advances the clock past the 5 s reconnect delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor("a position over the new connection") {
            // A new latitude tells a position sent over the new connection apart from earlier
            // ones.
            gps(45.2, 7.1)
            ServerStandIn.socketPositions.any { it.group == "G5" && it.lat == 45.2 }
        }

        // The service's post names the topic; the sheet opened afterwards offers the push link.
        waitFor("push topic") { prefs.getString(Constants.PREF_NTFY_TOPIC, null) == ServerStandIn.topicFor("G5") }
        (main.supportFragmentManager.findFragmentByTag("TrackingBottomSheet") as DialogFragment).dismiss()
        sheet = sheet(main, R.id.btnTrackingSettings, "TrackingBottomSheet")
        assertTrue(visible(sheet.findViewById(R.id.tvNtfyLink)))

        // Stopping tracking stops the service, clears the stored topic and hides the push link.
        sheet.click(R.id.btnToggle)
        assertFalse(main.isTrackingRunning())
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(listOf("Start Tracking", "Stopped"), listOf(sheet.text(R.id.btnToggle), sheet.text(R.id.tvStatus)))
        assertFalse(visible(sheet.findViewById(R.id.tvNtfyLink)))
        assertNull(prefs.getString(Constants.PREF_NTFY_TOPIC, null))
        service.destroy()
    }

    @Test
    fun job7_bikeSheetShowsStateAndTelemetry_connectsDisconnectsOpensAndForgets() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        val bike = BikeStandIn("VIN0000000000007").apply { advertise() }
        // Both VIN keys are set so that Forget is seen to remove both.
        prefs.edit().putString("stark_vin", bike.vin).putString("stark_most_recent_vin", bike.vin).commit()
        val main = open(MainActivity::class.java)
        // Two seconds cover the bike's discovery and subscription delays.
        fun run() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        run()
        bike.notify(UUID_CHAR_BATT_SOC, socFrame(76f, 99f, 500))
        bike.notify(UUID_CHAR_TOTALS, totalsFrame(12_000, 0, 0, 0))
        bike.notify(UUID_CHAR_SPEED, speedFrame(42.5f, 3000))
        run()

        var sheet = sheet(main, R.id.btnBike, "BikeBottomSheet")
        // An odometer of 12,000 m shows as 12 km.
        assertEquals(listOf("🟢 Connected — receiving telemetry", "Disconnect", "🔋 76%", "🏎 42.5 km/h", "📍 12 km"),
            listOf(R.id.tvBleStatus, R.id.btnConnectDisconnect, R.id.tvBattery, R.id.tvSpeed, R.id.tvOdo).map { sheet.text(it) })
        sheet.click(R.id.btnConnectDisconnect)
        assertEquals(StarkState.DISCONNECTED, StarkActivity.bleManager.state)
        assertEquals(listOf("⚫ Not connected (${bike.vin})", "Connect"),
            listOf(sheet.text(R.id.tvBleStatus), sheet.text(R.id.btnConnectDisconnect)))
        sheet.click(R.id.btnConnectDisconnect)
        run()
        assertEquals(StarkState.RUNNING, StarkActivity.bleManager.state)

        shadowOf(app).clearNextStartedActivities()
        sheet.click(R.id.btnOpenStark)
        assertEquals(StarkActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        sheet = sheet(main, R.id.btnBike, "BikeBottomSheet")
        sheet.click(R.id.btnForgetBike)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(bike.vin, prefs.getString("stark_vin", null))
        sheet.click(R.id.btnForgetBike)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        run()
        // Confirming removes both VIN keys and disconnects.
        assertFalse(prefs.contains("stark_vin") || prefs.contains("stark_most_recent_vin"))
        assertEquals(StarkState.DISCONNECTED, StarkActivity.bleManager.state)
    }

    @Test
    fun job17_pipMapSharesLocationAndLocks() {
        val pip = open(PipActivity::class.java,
            Intent(app, PipActivity::class.java).putExtra("group_code", "G17").putExtra("nickname", "Cy"))
        // The destructuring below depends on this child order: web view, lock button, overlay,
        // lock icon.
        val root = pip.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val (web, lockButton, overlay, lockIcon) = (0..3).map { root.getChildAt(it) }
        assertEquals("https://pip-map.example/?pip=1&group=G17&me=Cy", shadowOf(web as WebView).lastLoadedUrl)
        awaitSocketPosition("G17", "Cy")

        lockButton.performClick()
        assertTrue(visible(overlay) && visible(lockIcon) && !visible(lockButton))
        // A locked overlay consumes touches, so none reach the map.
        assertTrue(overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)))
        // Only a long press on the lock icon unlocks.
        lockIcon.performLongClick()
        assertTrue(visible(lockButton) && !visible(overlay) && !visible(lockIcon))
    }

    @Test
    fun job22_locationServiceNotifiesRecordsHeadsPostsHandsOnTopic_restartsAfterBoot() {
        prefs.edit().putString(Constants.PREF_GROUP_CODE, "G22").putString(Constants.PREF_NICKNAME, "Dee").commit()
        // The service is bound-ready before the main screen opens, so the screen binds to it.
        val service = locationService()
        val main = open(MainActivity::class.java)
        service.deliverStart()
        val shadow = shadowOf(service.get())
        assertEquals(Constants.NOTIF_ID, shadow.lastForegroundNotificationId)
        assertEquals(Constants.NOTIF_CHANNEL_ID, shadow.lastForegroundNotification.channelId)
        // The service records that it is running, which the boot receiver reads later.
        assertTrue(prefs.getBoolean(Constants.PREF_WAS_RUNNING, false))

        // A fix while a ride records: into the ride, its bearing to the map, posted to the location API.
        val finished = CountDownLatch(1)
        var rideFile: File? = null
        // The recorder finishes the ride off the test thread, so a latch waits for its file.
        RideRecorder.onRideFinished = { _, f, _ -> rideFile = f; finished.countDown() }
        RideRecorder.startRide()
        gps(45.5, 7.25, bearing = 135f)
        RideRecorder.stopRide()
        assertTrue(shadowOf(main.mapWebView).lastEvaluatedJavascript.contains("updateYourHeading(135)"))
        assertTrue(finished.await(5, TimeUnit.SECONDS))
        // Reads every MessagePack array from the gzip file until none are left.
        val gpsRows = MessagePack.newDefaultUnpacker(GZIPInputStream(rideFile!!.inputStream())).use { u ->
            generateSequence { if (u.hasNext()) u.unpackValue().asArrayValue().list() else null }.toList()
        }.filter { it[0].toString() == "g" }
        // Elements 2 and 3 of the single GPS row hold the simulated latitude and longitude.
        assertEquals(listOf(45.5, 7.25), gpsRows.single().subList(2, 4).map { it.asFloatValue().toDouble() })
        waitFor("position posted") { ServerStandIn.lastPositions("G22")["Dee"]?.bearing == 135.0 }
        waitFor("topic stored by the main screen") {
            prefs.getString(Constants.PREF_NTFY_TOPIC, null) == ServerStandIn.topicFor("G22")
        }

        // Boot while it was running restarts it; once stopped, boot leaves it stopped.
        shadowOf(app).clearStartedServices()
        // With the running flag set, a boot broadcast restarts the service with the stored
        // nickname.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals("Dee", shadowOf(app).nextStartedService.getStringExtra(Constants.EXTRA_NICKNAME))
        // Destroying the service clears the running flag, so the next boot starts nothing.
        service.destroy()
        assertFalse(prefs.getBoolean(Constants.PREF_WAS_RUNNING, true))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertNull(shadowOf(app).nextStartedService)
    }
}
