package com.quasarix.location

interface LocationProvider {
    data class Fix(
        val tsMs: Long,
        val lat: Double,
        val lon: Double,
        val accuracyM: Float,
        val bearingDeg: Float? = null,
        val speedMs: Float? = null
    )

    /**
     * Return the latest fix if available, otherwise null.
     */
    fun getLastFix(): Fix?

    fun start(listener: (Fix) -> Unit)
    fun stop()
}
