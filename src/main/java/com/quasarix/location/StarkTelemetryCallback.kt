package com.quasarix.location

/**
 * Receives telemetry updates and heading changes.
 */
interface StarkTelemetryCallback {
    fun onTelemetry(battery: Int, odoM: Long, speedKmh: Double)
    fun onHeading(bearing: Int)
}
