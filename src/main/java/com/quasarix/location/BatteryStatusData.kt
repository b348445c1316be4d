/*
 * Holds the fault bit fields for pos and neg as two integers.
 */
package com.quasarix.location

data class BatteryStatusData(val faultBitsPos: Int, val faultBitsNeg: Int)
