/*
 * Streams the device's position to a group over a WebSocket. connect opens the socket in the
 * background. When it opens, the listener reports a connected status and registers location
 * updates from the GPS and network providers. Each fix passes through sendLocation, which
 * throttles by distance and time, packs the fix as MessagePack, wraps it in Base64 inside a small
 * JSON envelope and sends it. A close or failure reports a disconnected status, stops updates and
 * schedules connect again five seconds later. disconnect stops tracking, closes the socket and
 * cancels the shared scope, after which no pending status update or reconnect runs.
 */
package com.quasarix.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import org.msgpack.core.MessagePack

class LocationWebSocketClient(
    private val context: Context,
    private val groupCode: String,
    private val nickname: String
) {
    private val httpClient = OkHttpClient()
    private var webSocket: WebSocket? = null
    /**
     * Status callbacks and reconnects run in this scope on the main thread, and cancelling it in
     * disconnect ends every one of them.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var locationListener: LocationListener? = null

    /**
     * Receives true when the socket opens and false after a close or failure, always invoked on
     * the main thread through scope.
     */
    var onStatusChanged: ((Boolean) -> Unit)? = null

    fun connect() {
        scope.launch {
            try {
                val wsUrl = "wss://APPSYNC_API_ID.appsync-realtime-api.eu-north-1.amazonaws.com/event/realtime"
                val request = Request.Builder()
                    .url(wsUrl)
                    .addHeader("X-Group", groupCode)
                    .addHeader("X-Nickname", nickname)
                    .build()

                // newWebSocket returns at once and connects in the background, so this coroutine
                // does not block the main thread; the outcome arrives in WebSocketListener.
                webSocket = httpClient.newWebSocket(request, WebSocketListener())
                Log.d("LocationWS", "WebSocket connection initiated for group=$groupCode")
            } catch (e: Exception) {
                Log.e("LocationWS", "Failed to connect: ${e.message}")
            }
        }
    }

    fun startLocationTracking() {
        try {
            locationListener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    sendLocation(location)
                }

                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
            }

            // Both providers report to the same listener, so when both are enabled the fixes from
            // each go through sendLocation's filter.
            val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

            for (provider in providers) {
                if (locationManager.isProviderEnabled(provider)) {
                    try {
                        // Delivery on the main looper means sendLocation and its lastSent fields
                        // are only touched from the main thread.
                        locationManager.requestLocationUpdates(
                            provider,
                            0, // 0ms for maximum frequency
                            0f,
                            locationListener!!,
                            Looper.getMainLooper()
                        )
                        Log.d("LocationWS", "Started location updates from $provider (no throttle)")
                    } catch (e: SecurityException) {
                        Log.e("LocationWS", "Location permission denied: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("LocationWS", "Failed to start tracking: ${e.message}")
        }
    }

    fun stopLocationTracking() {
        try {
            locationListener?.let {
                locationManager.removeUpdates(it)
                locationListener = null
                Log.d("LocationWS", "Stopped location updates")
            }
        } catch (e: Exception) {
            Log.e("LocationWS", "Failed to stop tracking: ${e.message}")
        }
    }

    private var lastSentLocation: Location? = null
    private var lastSentTime: Long = 0
    private val MOVEMENT_THRESHOLD_M = 5.0f
    private val MAX_SEND_INTERVAL_MS = 30000L

    private fun sendLocation(location: Location) {
        val now = System.currentTimeMillis()

        // Smart filtering: only send if moved significantly OR sufficient time elapsed
        val shouldSend = if (lastSentLocation == null) {
            true
        } else {
            // Example: last send at 0 s; a fix 3 m away at 10 s is dropped, while the same fix at
            // 31 s is sent because 30000 ms have passed. Time is checked only when a fix arrives,
            // so nothing is sent while no fixes come in.
            val distance = lastSentLocation!!.distanceTo(location)
            val timeSinceLastSend = now - lastSentTime
            distance >= MOVEMENT_THRESHOLD_M || timeSinceLastSend >= MAX_SEND_INTERVAL_MS
        }

        if (!shouldSend) return

        try {
            // Bearing from the location fix, 0 when unavailable
            val bearing = if (location.hasBearing()) location.bearing.toInt() else 0
            // toInt truncates, so a bearing of 359.7 degrees becomes 359.
            latestBearing = bearing

            // MessagePack encoding for compact binary protocol
            val outputStream = ByteArrayOutputStream()
            // The map header count must match the five key-value pairs packed below, and close
            // flushes the packer into outputStream, which has to happen before toByteArray reads
            // it.
            val packer = MessagePack.newDefaultPacker(outputStream)

            // Map with 5 fields: type, lat, lng, bearing, ts
            packer
                .packMapHeader(5)
                .packString("type")
                .packString("location")
                .packString("lat")
                .packDouble(location.latitude)
                .packString("lng")
                .packDouble(location.longitude)
                .packString("bearing")
                .packInt(bearing)
                .packString("ts")
                .packLong(now)
                .close()

            // Convert to Base64 for JSON transport
            val binaryData = outputStream.toByteArray()
            // NO_WRAP omits line breaks, and the Base64 alphabet has no quote or backslash, so the
            // text can sit inside the JSON string without escaping.
            val base64 = Base64.encodeToString(binaryData, Base64.NO_WRAP)
            val message = """{"type":"location_b64","data":"$base64"}"""

            webSocket?.send(message)

            // Throttle state advances only here, so an exception during packing leaves the
            // previous reference point and time in place.
            lastSentLocation = location
            lastSentTime = now
            Log.d("LocationWS", "Sent location: ${location.latitude}, ${location.longitude}")
        } catch (e: Exception) {
            Log.e("LocationWS", "Failed to send location: ${e.message}")
        }
    }

    fun disconnect() {
        stopLocationTracking()
        // Code 1000 is the normal-closure code of the WebSocket protocol.
        webSocket?.close(1000, "Closed by client")
        // Cancelling here means the reconnect that connectionLost schedules for the resulting
        // close never runs, and this instance cannot connect again.
        scope.cancel()
    }

    inner class WebSocketListener : okhttp3.WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.d("LocationWS", "WebSocket connected")
            // OkHttp calls this listener on its own thread, so the status callback is posted to
            // the main scope.
            scope.launch {
                onStatusChanged?.invoke(true)
            }
            // Each open registers updates anew, pairing with the stopLocationTracking call in
            // connectionLost.
            startLocationTracking()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            Log.d("LocationWS", "Message: $text")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.d("LocationWS", "WebSocket closed: $code $reason")
            connectionLost()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.e("LocationWS", "WebSocket error: ${t.message}")
            connectionLost()
        }

        /** Closed or failed alike: grey status, no location updates, reconnect after 5 seconds. */
        private fun connectionLost() {
            scope.launch {
                onStatusChanged?.invoke(false)
            }
            stopLocationTracking()
            // Auto-reconnect after 5 seconds
            scope.launch {
                // Each lost connection schedules one retry. If that retry fails as well, onFailure
                // schedules the next, so attempts repeat every five seconds until one opens or the
                // scope is cancelled.
                delay(5000)
                connect()
            }
        }
    }

    /**
     * Held in the companion, so the value is shared by every instance of the client and readable
     * without one.
     */
    companion object {
        // Bearing of the last location sent by sendLocation()
        var latestBearing: Int = 0
    }
}
