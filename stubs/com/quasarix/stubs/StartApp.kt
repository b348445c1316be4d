// Start example: launches the app under Robolectric (its host) with the stand-ins of stubs/ running,
// prints what the main screen shows and writes a screenshot. The host's part only; not part of the app.
package com.quasarix.stubs

import android.Manifest
import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.quasarix.location.Constants
import com.quasarix.location.LocationService
import com.quasarix.location.MainActivity
import com.quasarix.location.R
import com.quasarix.location.StarkActivity
import com.quasarix.location.startWorkManager
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Run with `mvn -B test -Dtest=StartApp`; the screenshot goes to `target/main-screen.png`. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // The phone: its key store, the servers, location and a saved group, and the rider's bike.
        AndroidKeyStoreStub.install()
        ServerStandIn.start()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
        )
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        val vin = "VIN0000000000001"
        BikeStandIn(vin).advertise()
        app.getSharedPreferences(Constants.PREFS_NAME, 0).edit()
            .putString(Constants.PREF_GROUP_CODE, "DEMO").putString(Constants.PREF_NICKNAME, "Rider")
            .putString("stark_vin", vin).apply()
        // A validated network, and the manifest's start-up provider, created at process start, starting WorkManager.
        startWorkManager()

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(40) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) }

        val web = main.findViewById<WebView>(R.id.mapWebView)
        println("Map page: ${shadowOf(web).lastLoadedUrl}")
        println("Location service started: ${shadowOf(app).nextStartedService?.component?.className == LocationService::class.java.name}")
        println("Bike $vin: ${StarkActivity.bleManager.state}")
        println("On screen:")
        printTexts(main.window.decorView)

        val root = main.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/main-screen.png").apply { parentFile?.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath} (${bitmap.width}x${bitmap.height})")
    }

    private fun printTexts(v: View) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) println("  ${v.javaClass.simpleName}: ${v.text}")
        else if (v.contentDescription != null) println("  ${v.javaClass.simpleName}: ${v.contentDescription}")
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
