/*
 * Saves an edited gate for a track using the user's ID token. On success it asks the map page to
 * reload that track's gates; on error it shows a toast.
 */
package com.quasarix.location

import android.widget.Toast
import okhttp3.OkHttpClient

internal suspend fun MainActivity.saveGate(
    trackId:  String,
    lat:      Double,
    lon:      Double,
    bearing:  Double,
    widthM:   Double
) {
    runCatching {
        // A missing token is thrown, so it reaches the toast.
        val token = CognitoAuthManager(this).freshIdToken() ?: throw Exception("Not signed in")
        // The bearing is truncated toward zero, so 359.9 is sent as 359.
        TrackApi.editGate(OkHttpClient(), token, trackId, lat, lon, bearing.toInt(), widthM)
    }.onSuccess {
        // WebView calls must run on the UI thread.
        runOnUiThread {
            mapWebView.evaluateJavascript(
                "if(window.refreshTrackGates) window.refreshTrackGates('$trackId')", null
            )
        }
    }.onFailure { err ->
        runOnUiThread { Toast.makeText(this, "Save failed: ${err.message}", Toast.LENGTH_LONG).show() }
    }
}
