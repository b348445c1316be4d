/*
 * Groups four Long totals: odometer, watt-hours, airtime and ride time.
 */
package com.quasarix.location

data class TotalsData(
    val odoM: Long,
    val whTotal: Long,
    val airtimeS: Long,
    val rideTimeS: Long
)
