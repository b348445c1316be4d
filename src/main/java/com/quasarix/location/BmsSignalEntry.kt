/*
 * Groups four integer readings (dcBus, temp, humidity and control) into one value with data-class
 * equality.
 */
package com.quasarix.location

data class BmsSignalEntry(
    val dcBus: Int,
    val temp: Int,
    val humidity: Int,
    val control: Int
)
