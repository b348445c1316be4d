/*
 * Holds battery, speed and odometer as one immutable, comparable value.
 */
package com.quasarix.location

data class TelemetrySnapshot(
    val battery: Int,
    val speedKmh: Double,
    val odoM: Long
)
