package com.quasarix.location

import android.os.Looper
import com.quasarix.stubs.AndroidKeyStoreStub
import com.quasarix.stubs.ServerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the work waiting on the main looper. */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Waits up to ~5 s for [cond] (work ending on other threads), running the main looper unless [runLooper] is false. */
internal fun waitFor(what: String, runLooper: Boolean = true, cond: () -> Boolean) {
    repeat(100) { if (cond()) return; Thread.sleep(50); if (runLooper) idle() }
    fail("timed out waiting for $what")
}

/** Signs [email] in through the sign-in stand-in, as the account sheet does. */
internal fun signIn(email: String): CognitoAuthManager = runBlocking {
    CognitoAuthManager(RuntimeEnvironment.getApplication()).apply {
        val session = initiateAuth(email).getOrThrow()
        respondToChallenge(email, session, ServerStandIn.lastCode(email)!!).getOrThrow()
    }
}

/** Installs the key store stub and starts the server stand-in, emptied. */
internal fun startStandIns() {
    AndroidKeyStoreStub.install()
    ServerStandIn.start()
    ServerStandIn.reset()
}
