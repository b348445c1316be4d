/*
 * Opens each activity and bottom sheet under Robolectric and checks what its layout shows, then
 * exercises MainActivity's bottom navigation, dashboard lock and picture-in-picture. setUp
 * installs AndroidKeyStoreStub so MasterKey and EncryptedSharedPreferences can be built in tests;
 * `storeSignedIn` uses them to write a signed-in state that screens read. Sheets are reached by
 * idling the looper and finding the fragment by tag, and a ride started from a screen is stopped
 * in tearDown because RideRecorder outlives each test.
 */
package com.quasarix.location

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.quasarix.stubs.AndroidKeyStoreStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Every screen and sheet opens with its layout; the main screen's navigation (job 2) and lock (job 3). */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = AndroidKeyStoreStub.install()

    /** A ride started through a screen must not leak into the next test. */
    @After fun tearDown() {
        RideRecorder.stopRide()
        // stopRide leaves the recorder STOPPED while its file is saved; waiting past that keeps
        // the next test from starting a ride mid-save.
        while (RideRecorder.state == RideRecorder.State.STOPPED) Thread.sleep(10)
    }

    /** Signs in the way CognitoAuthManager stores it: its keys in its encrypted preferences. */
    private fun storeSignedIn() {
        val key = MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        // commit writes synchronously, so a screen created next already sees the id token and
        // email.
        EncryptedSharedPreferences.create(
            app, "cognito_prefs", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        ).edit().putString("id_token", "token").putString("email", "rider@example.com").commit()
    }

    private inline fun <reified T : DialogFragment> sheet(activity: FragmentActivity, tag: String): View {
        // Idling first lets the fragment transaction from the button click commit, so the tag
        // lookup finds the sheet.
        idle()
        return (activity.supportFragmentManager.findFragmentByTag(tag) as T).requireView()
    }

    private fun visible(v: View) = v.visibility == View.VISIBLE

    @Test
    fun screensOpenWithTheirLayouts() {
        val stark = Robolectric.buildActivity(StarkActivity::class.java).setup().get()
        idle()
        val tabs = stark.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Dashboard", "Config", "Diagnostics"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        assertTrue(visible(stark.findViewById(R.id.btnManualEntry)))

        val rides = Robolectric.buildActivity(RideHistoryActivity::class.java).setup().get()
        assertTrue(visible(rides.findViewById(R.id.tvEmpty)))
        rides.findViewById<Button>(R.id.btnAccount).performClick()
        // With nothing stored, the account sheet shows its signed-out layout.
        assertTrue(visible(sheet<AccountBottomSheet>(rides, "AccountBottomSheet").findViewById(R.id.layoutSignedOut)))

        // Record screen is opened only after storing a sign-in; the test then expects it to stay
        // open with its start button disabled.
        storeSignedIn()
        val record = Robolectric.buildActivity(RecordTrackActivity::class.java).setup().get()
        assertFalse(record.isFinishing)
        assertFalse(record.findViewById<Button>(R.id.btnStartStop).isEnabled)

        val gate = Robolectric.buildActivity(
            PlaceGateActivity::class.java,
            Intent(app, PlaceGateActivity::class.java).putExtra("lat", 45.5).putExtra("lon", 7.25)
        ).setup().get()
        // Coordinates are shown with six decimals, so 45.5 and 7.25 read 45.500000 and 7.250000.
        assertEquals("45.500000, 7.250000", gate.findViewById<TextView>(R.id.tvGpsPosition).text.toString())

        val pip = Robolectric.buildActivity(
            PipActivity::class.java,
            Intent(app, PipActivity::class.java).putExtra("group_code", "G1").putExtra("nickname", "Ann")
        ).setup().get()
        // The WebView is the first child of the content view's first child.
        val web = (pip.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView
        // The group code and nickname extras become the pip map's group and me parameters.
        assertEquals("https://pip-map.example/?pip=1&group=G1&me=Ann", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun mainScreenSheetsOpenFromTheirButtons() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btnTrackingSettings).performClick()
        assertTrue(visible(sheet<TrackingBottomSheet>(main, "TrackingBottomSheet").findViewById(R.id.etGroupCode)))

        main.findViewById<View>(R.id.btnBike).performClick()
        assertEquals("⚫ No bike configured",
            sheet<BikeBottomSheet>(main, "BikeBottomSheet").findViewById<TextView>(R.id.tvBleStatus).text.toString())

        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_racing
        main.findViewById<View>(R.id.btnRacingSettings).performClick()
        // With no location known, the nearby tracks sheet shows its empty message.
        assertEquals("No GPS location available",
            sheet<NearbyTracksBottomSheet>(main, "NearbyTracksBottomSheet").findViewById<TextView>(R.id.tvNearbyEmpty).text.toString())
    }

    @Test
    fun bottomNavigationSwitchesTrackingRacingCoach() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
        val web = shadowOf(main.findViewById<WebView>(R.id.mapWebView))
        val ride = main.findViewById<View>(R.id.btnStartStopRide)
        assertTrue(web.lastLoadedUrl.startsWith("https://tracker.example/tracking.html"))
        assertTrue(visible(main.findViewById(R.id.btnTrackingSettings)))
        assertFalse(visible(ride))

        // Racing loads the coach page and swaps the tracking settings button for the ride and
        // racing settings buttons.
        nav.selectedItemId = R.id.nav_racing
        assertEquals("https://tracker.example/coach.html", web.lastLoadedUrl)
        assertTrue(visible(ride) && visible(main.findViewById(R.id.btnRacingSettings)))
        assertFalse(visible(main.findViewById(R.id.btnTrackingSettings)))
        val dot = main.findViewById<View>(R.id.myRidesRecordingDot)
        assertFalse(visible(dot))
        // The My Rides dot follows the recorder: shown while the ride button has a ride running,
        // hidden after the second click.
        ride.performClick()
        assertTrue(visible(dot))
        ride.performClick()
        assertFalse(visible(dot))

        // Clearing earlier started activities means the next one seen is the one launched by the
        // coach tab.
        shadowOf(main).clearNextStartedActivities()
        nav.selectedItemId = R.id.nav_coach
        assertEquals(RideHistoryActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Coach opens RideHistoryActivity instead of switching tabs, so the racing tab stays
        // selected.
        assertEquals(R.id.nav_racing, nav.selectedItemId)
    }

    @Test
    fun dashboardLockAndPictureInPictureHideControls() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val overlay = main.findViewById<View>(R.id.lockOverlay)
        val nav = main.findViewById<View>(R.id.bottomNav)
        val bike = main.findViewById<View>(R.id.btnBike)
        // Returns whether the overlay consumed the touch, which is how the lock is observed to
        // block input.
        fun touch() = overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))

        main.findViewById<View>(R.id.btnDashboardLock).performClick()
        assertTrue(visible(overlay) && visible(main.findViewById(R.id.lockIcon)))
        assertFalse(visible(nav) || visible(bike) || visible(main.findViewById(R.id.btnTrackingSettings)))
        assertTrue(touch())

        // A long press on the lock icon unlocks; a plain touch on the overlay is consumed while
        // locked and not after.
        main.findViewById<View>(R.id.lockIcon).performLongClick()
        assertFalse(visible(overlay))
        assertTrue(visible(nav) && visible(bike) && visible(main.findViewById(R.id.btnTrackingSettings)))
        assertFalse(touch())

        // Leaving the activity enters picture-in-picture; the mode change is then delivered by
        // hand to check the controls hide and return.
        controller.userLeaving()
        assertTrue(main.isInPictureInPictureMode)
        main.onPictureInPictureModeChanged(true, Configuration())
        assertFalse(visible(nav) || visible(bike) || visible(main.findViewById(R.id.btnDashboardLock)))
        main.onPictureInPictureModeChanged(false, Configuration())
        assertTrue(visible(nav) && visible(bike))
    }
}
