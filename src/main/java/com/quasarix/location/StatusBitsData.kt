/*
 * Unpacks five integer bit fields into named boolean flags, one property per bit. Each flag is a
 * getter, so it is recomputed from the stored integers on every read; data-class equality and copy
 * involve only the six constructor values. infoBits and updateAvailable are stored but not decoded
 * here.
 */
package com.quasarix.location

/**
 * Bits above those tested are ignored: misc and indicator fields decode bits 0–9, fault and alert
 * fields bits 0–7, so miscBits 0x400 sets no flag.
 */
data class StatusBitsData(
    val miscBits: Int,
    val indicatorBits: Int,
    val alertBits: Int,
    val faultBits: Int,
    val infoBits: Int,
    val updateAvailable: Boolean
) {
    // Misc status bits
    val isWalking: Boolean get() = miscBits and 0x01 != 0
    /**
     * Each test masks one bit and compares with zero, so for miscBits 0x30 only isCharging (0x10)
     * and isLocked (0x20) read true.
     */
    val isAmplitudeVib: Boolean get() = miscBits and 0x02 != 0
    val isHibernating: Boolean get() = miscBits and 0x04 != 0
    val isInGear: Boolean get() = miscBits and 0x08 != 0
    val isCharging: Boolean get() = miscBits and 0x10 != 0
    val isLocked: Boolean get() = miscBits and 0x20 != 0
    val isChargerConnected: Boolean get() = miscBits and 0x40 != 0
    val isDocked: Boolean get() = miscBits and 0x80 != 0
    val isPumpOn: Boolean get() = miscBits and 0x100 != 0
    val isFanOn: Boolean get() = miscBits and 0x200 != 0

    // Fault code bits
    val hasGeneralFault: Boolean get() = faultBits and 0x01 != 0
    /**
     * Fault flags are independent, so several can be set together: faultBits 0x41 makes both
     * hasGeneralFault and hasBattDerating true.
     */
    val hasBattTempFault: Boolean get() = faultBits and 0x02 != 0
    val hasMotorTempFault: Boolean get() = faultBits and 0x04 != 0
    val hasCoolantPumpFault: Boolean get() = faultBits and 0x08 != 0
    val hasCoolingFanFault: Boolean get() = faultBits and 0x10 != 0
    val hasInsulationFault: Boolean get() = faultBits and 0x20 != 0
    val hasBattDerating: Boolean get() = faultBits and 0x40 != 0
    val hasIgbtDerating: Boolean get() = faultBits and 0x80 != 0

    // Indicator bits
    val hasHighBeam: Boolean get() = indicatorBits and 0x01 != 0
    /**
     * Indicator bits follow the same layout, so indicatorBits 0x06 reports both blinkers at once.
     */
    val hasBlinkerRight: Boolean get() = indicatorBits and 0x02 != 0
    val hasBlinkerLeft: Boolean get() = indicatorBits and 0x04 != 0
    val isThrottleArmed: Boolean get() = indicatorBits and 0x08 != 0
    val isDrive: Boolean get() = indicatorBits and 0x10 != 0
    val isHorn: Boolean get() = indicatorBits and 0x20 != 0
    val isThrottleDamaged: Boolean get() = indicatorBits and 0x40 != 0
    val throttleNotClosedOn: Boolean get() = indicatorBits and 0x80 != 0
    val throttleNotClosedEngage: Boolean get() = indicatorBits and 0x100 != 0
    val bikeNotStopped: Boolean get() = indicatorBits and 0x200 != 0

    // Alert bits
    val hasMilError: Boolean get() = alertBits and 0x01 != 0
    val battNoComms: Boolean get() = alertBits and 0x02 != 0
    val battHighDiff: Boolean get() = alertBits and 0x04 != 0
    val battNoVicor: Boolean get() = alertBits and 0x08 != 0
    val battCellsIncomplete: Boolean get() = alertBits and 0x10 != 0
    val battOverVoltageCells: Boolean get() = alertBits and 0x20 != 0
    val battUnderVoltageCells: Boolean get() = alertBits and 0x40 != 0
    val battDangerScore: Boolean get() = alertBits and 0x80 != 0
}
