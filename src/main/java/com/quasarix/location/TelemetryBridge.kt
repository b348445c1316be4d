package com.quasarix.location

import android.util.Log

/**
 * Receives callbacks from the web side.
 */
class TelemetryBridge {
    fun onBridgeReady() {
        Log.d("TelemetryBridge", "Bridge ready on web side")
    }
}
