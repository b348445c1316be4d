/*
 * Bundles a charger snapshot: float requested and reported currents, integer voltages, limits and
 * status, plus an enabled flag.
 */
package com.quasarix.location

data class ChargerData(
    val reqCurrentA: Float,
    val reportedCurrentA: Float,
    val cellChargeVoltage: Int,
    val maxChargeCurrent: Int,
    val maxChargePower: Int,
    val maxChargeSoc: Int,
    val reqVoltage: Int,
    val reportedVoltage: Int,
    val chargerStatus: Int,
    val enabled: Boolean
)
