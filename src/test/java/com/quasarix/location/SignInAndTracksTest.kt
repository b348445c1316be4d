package com.quasarix.location

import com.quasarix.stubs.ServerStandIn
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The server stand-in end to end: email sign-in, then a track created and found nearby. */
@RunWith(RobolectricTestRunner::class)
class SignInAndTracksTest {

    @Before
    fun setUp() = startStandIns()

    @Test
    fun signInThenCreateAndFindTrack() = runBlocking {
        val auth = CognitoAuthManager(RuntimeEnvironment.getApplication())
        val email = "smoke@example.com"

        val wrongSession = auth.initiateAuth(email).getOrThrow()
        // Picks whichever of two codes differs from the one sent, so the answer is certain to be
        // wrong.
        val wrong = if (ServerStandIn.lastCode(email) == "000000") "111111" else "000000"
        assertTrue(auth.respondToChallenge(email, wrongSession, wrong).isFailure)

        // The real attempt starts its own session rather than reusing the one the wrong code was
        // spent on.
        val session = auth.initiateAuth(email).getOrThrow()
        auth.respondToChallenge(email, session, ServerStandIn.lastCode(email)!!).getOrThrow()
        assertEquals(ServerStandIn.userId(email), auth.userId)
        // Each account signs up with its own password, which nobody knows.
        signIn("other@example.com")
        assertNotEquals(ServerStandIn.signUpPassword(email), ServerStandIn.signUpPassword("other@example.com"))

        val http = OkHttpClient()
        val token = auth.freshIdToken()!!
        val id = TrackApi.createTrack(http, token, CreateTrackRequest("Smoke", 52.0, 21.0, 90, 12.0)).trackId
        assertTrue(runCatching { TrackApi.createTrack(http, "forged", CreateTrackRequest("X", 0.0, 0.0, 0, 5.0)) }.isFailure)

        val near = TrackApi.nearbyTracks(http, 52.001, 21.0, 5000).tracks.single { it.trackId == id }
        assertEquals(auth.userId, near.createdBy)
        // The search point lies 0.001° of latitude north of the track, about 111.2 m away, and is
        // checked to within half a metre.
        assertEquals(111.2, near.distanceM!!, 0.5)
        // One degree further north is about 111 km away, far outside the 5000 m radius.
        assertTrue(TrackApi.nearbyTracks(http, 53.0, 21.0, 5000).tracks.none { it.trackId == id })
    }
}
