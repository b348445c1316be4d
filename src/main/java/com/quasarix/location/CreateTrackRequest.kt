/*
 * Carries a new track's name, lat/lon position, integer bearing and widthM value.
 */
package com.quasarix.location

data class CreateTrackRequest(
    val name: String,
    val lat: Double,
    val lon: Double,
    val bearing: Int,
    val widthM: Double
)
