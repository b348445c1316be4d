/*
 * Carries soc and soh as floats alongside the dcBusRaw integer.
 */
package com.quasarix.location

data class BatterySocData(val soc: Float, val soh: Float, val dcBusRaw: Int)
