/*
 * Immutable value type holding a named track's lat/lon, width (10 m unless given), trace points,
 * and optional best-lap start/end and replacement track id.
 */
package com.quasarix.location

data class RecordTrackRequest(
    val name:           String,
    val lat:            Double,
    val lon:            Double,
    val widthM:         Double       = 10.0,
    val trace:          List<TracePoint>,
    val bestLapStart:   Long?        = null,
    val bestLapEnd:     Long?        = null,
    val replaceTrackId: String?      = null
)
