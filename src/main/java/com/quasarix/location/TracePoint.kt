package com.quasarix.location

/**
 * Timestamped location sample.
 */
data class TracePoint(
    val tsMs: Long,
    val lat: Double,
    val lon: Double
)
