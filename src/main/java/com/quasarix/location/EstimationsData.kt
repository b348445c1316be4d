/*
 * Groups integer rangeKm and timeMin estimates with a float motorW value.
 */
package com.quasarix.location

data class EstimationsData(
    val rangeKm: Int,
    val timeMin: Int,
    val motorW: Float
)
