/*
 * Drives the account bottom sheet, opened from My Rides, through a full session against
 * ServerStandIn. The steps are: a rejected email, a code sent, a short code, a wrong code, a
 * resend, sign-in with the real code, then a token refresh, sign-out and skip. The steps share the
 * sheet's view and the server's recorded codes and uploads, so they must run in this order. A
 * pending ride inserted before sign-in checks that signing in triggers its upload.
 */
package com.quasarix.location

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.quasarix.stubs.ServerStandIn
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 14: the account sheet's email sign-in, sign-out and skip, and the id token's refresh. */
@RunWith(RobolectricTestRunner::class)
class AccountSheetTest {

    /**
     * Starts the server-side fakes before each test.
     */
    @Before fun setUp() = startStandIns()

    @Test
    fun accountSheetSignsInByEmailCodeRefreshesTokenSignsOutAndSkips() {
        val email = "rider@example.com"
        // A 30 s lifetime makes the first token count as about to expire, so a later call
        // refreshes it.
        ServerStandIn.idTokenLifetimeS = 30
        // My Rides over the main screen, with a ride waiting for its upload.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Writes a fixed small byte array as the ride file, so the repository has something to
        // upload.
        val rideFile = java.io.File(RuntimeEnvironment.getApplication().filesDir, "pending.msgpack.gz")
            .apply { writeBytes(byteArrayOf(0x1f, 0x8b.toByte(), 8, 0, 0, 0, 0, 0, 0, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0)) }
        // The ride stays pending until a signed-in user exists.
        RideRepository(RuntimeEnvironment.getApplication()).insertRide("pending-ride", 0L, 60_000L, rideFile, 1)
        val rides = Robolectric.buildActivity(RideHistoryActivity::class.java).setup().get()
        rides.findViewById<Button>(R.id.btnAccount).performClick()
        idle()
        // The Account button shows the sheet under this tag. idle() lets the fragment transaction
        // commit first.
        val sheet = rides.supportFragmentManager.findFragmentByTag("AccountBottomSheet") as AccountBottomSheet
        val v = sheet.requireView()
        // Every click is followed by idle() so the sheet's posted work runs before the next check.
        fun click(id: Int) { v.findViewById<View>(id).performClick(); idle() }
        fun shown(id: Int) = v.findViewById<View>(id).visibility == View.VISIBLE
        val status = v.findViewById<TextView>(R.id.tvStatus)
        val etEmail = v.findViewById<EditText>(R.id.etEmail)
        val etOtp = v.findViewById<EditText>(R.id.etOtp)

        // An address with no dot after the @ must be refused locally. The server must then have no
        // code recorded for it.
        etEmail.setText("rider@example")
        click(R.id.btnSendCode)
        assertEquals("Please enter a valid email address.", status.text.toString())
        assertEquals(null, ServerStandIn.lastCode("rider@example"))

        etEmail.setText(email)
        click(R.id.btnSendCode)
        waitFor("the code sent") { shown(R.id.layoutOtp) }
        assertEquals("Enter the 6-digit code sent to $email", v.findViewById<TextView>(R.id.tvOtpHint).text.toString())
        val code = ServerStandIn.lastCode(email)!!
        // Five digits are rejected in the app, before any request is made.
        etOtp.setText(code.take(5))
        click(R.id.btnVerifyOtp)
        assertEquals("Enter the full 6-digit code.", status.text.toString())
        // Picks a six-digit code that is certain to differ from the real one.
        etOtp.setText(if (code == "000000") "111111" else "000000")
        click(R.id.btnVerifyOtp)
        waitFor("the wrong code refused") { status.text.toString() == "Incorrect code or session expired." }

        // The refused try ended the session: a new code is needed.
        click(R.id.btnResendCode)
        waitFor("the code resent") { status.text.toString() == "Code sent — check your email." }
        // Uses the code the server recorded for the resend, not the earlier one.
        etOtp.setText(ServerStandIn.lastCode(email))
        click(R.id.btnVerifyOtp)
        waitFor("signed in") { shown(R.id.layoutSignedIn) }
        assertEquals("Signed in as $email", v.findViewById<TextView>(R.id.tvSignedInAs).text.toString())
        waitFor("the pending ride uploaded after sign-in") { "pending-ride" in ServerStandIn.uploadedRideIds }

        // Its id token expires within a minute, so the next use refreshes it.
        ServerStandIn.idTokenLifetimeS = 3600
        // A separate manager built on the same activity must see the signed-in session.
        val auth = CognitoAuthManager(rides)
        val old = auth.idToken!!
        // This call refreshes because the current token is near expiry. The second call returns
        // the same token, because the new 3600 s token is not near expiry.
        val fresh = runBlocking { auth.freshIdToken() }!!
        assertNotEquals(old, fresh)
        assertEquals(fresh, runBlocking { auth.freshIdToken() })
        // The server must attribute the created track to the signed-in user's id.
        TrackApi.createTrack(OkHttpClient(), fresh, CreateTrackRequest("Fresh", 52.0, 21.0, 0, 10.0))
        assertEquals(ServerStandIn.userId(email), ServerStandIn.tracks.single().createdBy)

        click(R.id.btnSignOut)
        assertFalse(auth.isSignedIn)
        // After sign-out, only the signed-out layout is visible.
        assertEquals(listOf(true, false, false), listOf(R.id.layoutSignedOut, R.id.layoutOtp, R.id.layoutSignedIn).map(::shown))
        click(R.id.btnSkip)
        // Skip dismisses the sheet, so its tag is no longer found.
        assertEquals(null, rides.supportFragmentManager.findFragmentByTag("AccountBottomSheet"))
        main.destroy()
    }
}
