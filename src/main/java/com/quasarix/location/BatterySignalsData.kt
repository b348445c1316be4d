/*
 * Pairs the pos and neg BmsSignalEntry values with a combined integer.
 */
package com.quasarix.location

data class BatterySignalsData(val pos: BmsSignalEntry, val neg: BmsSignalEntry, val combined: Int)
