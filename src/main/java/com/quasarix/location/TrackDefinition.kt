package com.quasarix.location

/**
 * Definicja toru.
 */
data class TrackDefinition(
    val trackId: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val bearing: Int,
    val widthM: Double,
    val distanceM: Double? = null,
    val createdBy: String? = null
)
