package com.quasarix.location

data class SpeedData(
    val speedKmh: Float,
    val motorRpm: Int
)
