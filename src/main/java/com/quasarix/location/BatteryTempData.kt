/*
 * Holds a temperature array with valid and used counts, and compares the array by content.
 */
package com.quasarix.location

data class BatteryTempData(val temperatures: IntArray, val valid: Int, val used: Int) {
    /**
     * A data class compares arrays by reference, so content equality is written out here.
     */
    override fun equals(other: Any?): Boolean =
        other is BatteryTempData && temperatures.contentEquals(other.temperatures) &&
            valid == other.valid && used == other.used

    override fun hashCode(): Int = temperatures.contentHashCode() * 31 + valid * 31 + used
}
