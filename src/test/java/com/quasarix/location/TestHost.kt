package com.quasarix.location

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.quasarix.stubs.AndroidKeyStoreStub
import com.quasarix.stubs.ServerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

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

/**
 * Starts WorkManager as a phone's system does at process start: it creates the manifest's start-up
 * provider, whose initialiser starts it. The network counts as validated, as the upload job's
 * CONNECTED constraint requires.
 */
internal fun startWorkManager() {
    val app = RuntimeEnvironment.getApplication()
    val cm = app.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
}

/** Forgets the test's WorkManager and start-up initialiser, which would otherwise outlive its application. */
internal fun stopWorkManager() {
    WorkManagerImpl.setDelegate(null)
    for ((type, field) in listOf(WorkManagerImpl::class.java to "sDefaultInstance", AppInitializer::class.java to "sInstance"))
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
}
