/*
 * Adapts Android's GPS updates to the LocationProvider interface by turning each platform Location
 * into a Fix. start stores the caller's callback and registers a platform listener on the main
 * looper. Each update is cached as the latest fix before it is forwarded. stop unregisters the
 * listener and drops the callback, but the cached fix stays readable through getLastFix.
 */
package com.quasarix.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

class PhoneGpsProvider(
    context: Context,
    private val intervalMs: Long = 1000L,      // ~1 Hz
    private val minDistM: Float = 2f           // meters
) : LocationProvider {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Written from update callbacks and from start, and not cleared by stop.
     */
    private var lastFix: LocationProvider.Fix? = null
    private var listener: ((LocationProvider.Fix) -> Unit)? = null

    private val androidListener = object : LocationListener {
        override fun onLocationChanged(loc: Location) {
            val fix = loc.toFix()
            lastFix = fix
            listener?.invoke(fix)
        }
        @Deprecated("Deprecated in API 29")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    override fun getLastFix(): LocationProvider.Fix? = lastFix

    override fun start(listener: (LocationProvider.Fix) -> Unit) {
        this.listener = listener
        try {
            // Any failure here, such as a SecurityException when location permission is missing,
            // is swallowed, so no updates arrive and lastFix stays null.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                intervalMs,
                minDistM,
                androidListener,
                Looper.getMainLooper()
            )
            // Seed with a last known location if available
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { last ->
                lastFix = last.toFix()
            }
        } catch (_: Exception) {
        }
    }

    override fun stop() {
        try {
            locationManager.removeUpdates(androidListener)
        } catch (_: Exception) {}
        listener = null
    }

    private fun Location.toFix(): LocationProvider.Fix =
        LocationProvider.Fix(
            tsMs = this.time,
            lat = this.latitude,
            lon = this.longitude,
            accuracyM = if (this.hasAccuracy()) this.accuracy else Float.MAX_VALUE,
            bearingDeg = if (this.hasBearing()) this.bearing else null,
            speedMs = if (this.hasSpeed()) this.speed else null
        )
}
