/*
 * Holds integer accelerometer and gyroscope readings, with one value for each X, Y and Z axis.
 */
package com.quasarix.location

data class ImuData(
    val accelX: Int,
    val accelY: Int,
    val accelZ: Int,
    val gyroX: Int,
    val gyroY: Int,
    val gyroZ: Int
)
