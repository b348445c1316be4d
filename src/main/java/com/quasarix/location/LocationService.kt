/*
 * Runs as a sticky foreground service. onStartCommand resolves group and nickname, posts the
 * notification, sets the running flag and subscribes to GPS fixes on the main looper. Each fix
 * flows through onFix to the recorder, the optional heading callback and postLocation, which
 * builds the JSON on the calling thread and sends it from an IO coroutine. A bound client in the
 * same process reaches the instance through LocalBinder, for example to set the heading callback.
 * onDestroy undoes the start steps and cancels the coroutine scope.
 */
package com.quasarix.location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Foreground service that shares the phone's position with the group.
 *
 * Started with the extras EXTRA_GROUP_CODE / EXTRA_NICKNAME (falling back to the saved prefs
 * when restarted without them). While running it keeps PREF_WAS_RUNNING true, so BootReceiver
 * restarts it after boot, and tells RideRecorder it started / stopped.
 *
 * Every GPS fix (GPS_PROVIDER, every INTERVAL_MS):
 *   - goes to RideRecorder.addGps(lat, lon, altM, accM)
 *   - its bearing, if any, goes to the heading callback (setOnHeadingUpdate)
 *   - is posted to the location API:
 *
 *       POST Constants.API_URL   Content-Type: application/json
 *       {"groupCode": String, "nickname": String, "lat": Double, "lon": Double,
 *        "bearing": Double (0 if none), "speed": Double m/s (0 if none),
 *        "timestamp": Long epoch ms, "ttlHours": Constants.LOCATION_TTL_HOURS}
 *
 *       200 {"ntfyTopic": "…"}   — key may be absent or empty
 *
 *     A non-empty ntfyTopic is broadcast as ACTION_NTFY_TOPIC with EXTRA_NTFY_TOPIC to this
 *     package (MainActivity stores it).
 */
class LocationService : Service() {

    /**
     * onBind returns this binder, so a client can cast the IBinder it receives and call getService
     * to reach the running instance.
     */
    inner class LocalBinder : Binder() {
        fun getService(): LocationService = this@LocationService
    }

    private val binder = LocalBinder()
    private val httpClient = OkHttpClient()
    /**
     * SupervisorJob keeps one failed post from cancelling the scope for later posts, and
     * Dispatchers.IO hosts the blocking execute calls.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private lateinit var locationManager: LocationManager

    /**
     * Empty until onStartCommand runs, and read again on every start.
     */
    private var groupCode = ""
    private var nickname = ""
    /**
     * Called on the main looper's thread, where fixes arrive; while it is null, bearings are
     * dropped.
     */
    private var onHeadingUpdate: ((Float) -> Unit)? = null

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) = onFix(location)
        @Deprecated("Deprecated in API 29")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    fun setOnHeadingUpdate(callback: ((Float) -> Unit)?) {
        onHeadingUpdate = callback
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Every start call re-reads the extras, so a later start with new extras switches the group
     * and nickname used by the following posts.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
        // The extra wins over the saved pref. A null intent with no saved code leaves groupCode as
        // "".
        groupCode = intent?.getStringExtra(Constants.EXTRA_GROUP_CODE)
            ?: prefs.getString(Constants.PREF_GROUP_CODE, "") ?: ""
        nickname = intent?.getStringExtra(Constants.EXTRA_NICKNAME)
            ?: prefs.getString(Constants.PREF_NICKNAME, "") ?: ""

        // Called on every start, so the notification is rebuilt with the current group and
        // nickname.
        startForeground(Constants.NOTIF_ID, buildNotification())
        prefs.edit().putBoolean(Constants.PREF_WAS_RUNNING, true).apply()
        RideRecorder.onLocationServiceStarted()

        try {
            // minDistance 0 means fixes are limited only by INTERVAL_MS. Registering the same
            // listener again replaces its earlier request.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                Constants.INTERVAL_MS,
                0f,
                locationListener,
                Looper.getMainLooper()
            )
        } catch (e: SecurityException) {
            // Without permission the service stays in the foreground with PREF_WAS_RUNNING true,
            // but it receives no fixes.
            Log.e(TAG, "Location permission denied: ${e.message}")
        }
        // After the system kills the service, it may restart it with a null intent, and the prefs
        // fallback above then applies.
        return START_STICKY
    }

    override fun onDestroy() {
        try {
            // The broad catch lets the rest of the cleanup run even when removal throws.
            locationManager.removeUpdates(locationListener)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to remove updates: ${e.message}")
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Clearing the flag stops BootReceiver from restarting a stopped service after boot.
        getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(Constants.PREF_WAS_RUNNING, false).apply()
        RideRecorder.onLocationServiceStopped()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The recorder sees every fix first. The heading callback sees only fixes that have a bearing,
     * and the network post comes last.
     */
    private fun onFix(location: Location) {
        RideRecorder.addGps(location.latitude, location.longitude, location.altitude, location.accuracy)
        if (location.hasBearing()) onHeadingUpdate?.invoke(location.bearing)
        postLocation(location)
    }

    private fun postLocation(location: Location) {
        // groupCode and nickname are read here, so each post carries the values that were current
        // when its fix arrived.
        val body = JSONObject().apply {
            put("groupCode", groupCode)
            put("nickname", nickname)
            put("lat", location.latitude)
            put("lon", location.longitude)
            // A missing bearing or speed is sent as 0.0, the same as a real zero.
            put("bearing", if (location.hasBearing()) location.bearing.toDouble() else 0.0)
            put("speed", if (location.hasSpeed()) location.speed.toDouble() else 0.0)
            // location.time is the fix time in epoch milliseconds, not the posting time.
            put("timestamp", location.time)
            put("ttlHours", Constants.LOCATION_TTL_HOURS)
        }.toString()

        // Each fix launches its own request, so requests run concurrently on IO and can finish in
        // any order.
        scope.launch {
            try {
                val request = Request.Builder()
                    .url(Constants.API_URL)
                    .post(body.toRequestBody("application/json".toMediaType()))
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.w(TAG, "Location post failed: HTTP ${response.code}")
                        return@use
                    }
                    // A missing body ends quietly. A body that is not JSON makes JSONObject throw,
                    // and the catch below logs it.
                    val raw = response.body?.string() ?: return@use
                    // With the "" fallback, both an absent key and an empty topic skip the
                    // broadcast.
                    val topic = JSONObject(raw).optString("ntfyTopic", "")
                    if (topic.isNotEmpty()) {
                        // setPackage limits delivery to receivers inside this app.
                        sendBroadcast(Intent(Constants.ACTION_NTFY_TOPIC).apply {
                            setPackage(packageName)
                            putExtra(Constants.EXTRA_NTFY_TOPIC, topic)
                        })
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Location post failed: ${e.message}")
            }
        }
    }

    private fun buildNotification(): Notification {
        val channel = NotificationChannel(
            Constants.NOTIF_CHANNEL_ID,
            "Location sharing",
            NotificationManager.IMPORTANCE_LOW
        )
        // Creating a channel with an id that already exists adds no second channel, so calling
        // this on every start is fine.
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        return Notification.Builder(this, Constants.NOTIF_CHANNEL_ID)
            .setContentTitle("Sharing location")
            .setContentText("Group $groupCode as $nickname")
            .setSmallIcon(R.drawable.ic_share_location)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "LocationService"
    }
}
