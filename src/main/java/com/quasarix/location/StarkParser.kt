package com.quasarix.location

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Decodes the payloads of the VCU's GATT characteristics (UUIDs in `StarkBleManager.kt`).
 *
 * Every payload is little-endian, fields back to back in the order of the data class's constructor.
 * Types: `u8`/`u16`/`u32` unsigned, `i8`/`i16`/`i32` signed, `f32` IEEE-754 float, `bool` one
 * byte (0 = false, anything else = true), `str` a `u8` length followed by that many UTF-8 bytes.
 * A `u32` read into an Int field keeps its bit pattern. Float fields are sent as `f32` in the
 * field's own unit, with no scaling. A payload shorter than its layout throws
 * ([java.nio.BufferUnderflowException]); bytes after the last field are ignored.
 *
 * | Characteristic | Offset: type field |
 * |---|---|
 * | SPEED (6) | 0: f32 speedKmh (km/h), 4: u16 motorRpm |
 * | THROTTLE (6) | 0: u16 position, 2: i16 iqFb, 4: i16 idFb |
 * | IMU (12) | 0: i16 accelX, 2: i16 accelY, 4: i16 accelZ, 6: i16 gyroX, 8: i16 gyroY, 10: i16 gyroZ |
 * | MAPS (1) | 0: u8 mapIndex |
 * | TOTALS (16) | 0: u32 odoM (m), 4: u32 whTotal (Wh), 8: u32 airtimeS (s), 12: u32 rideTimeS (s) |
 * | ESTIMATIONS (8) | 0: u16 rangeKm, 2: u16 timeMin, 4: f32 motorW (W) |
 * | RACING (8) | 0: u8 mode, 1: u8 curve, 2: u8 throttleMultiplier, 3: u8 category, 4: u32 expireTimestamp (Unix s) |
 * | STATUS (21) | 0: u32 miscBits, 4: u32 indicatorBits, 8: u32 alertBits, 12: u32 faultBits, 16: u32 infoBits, 20: bool updateAvailable |
 * | BATT_SOC (10) | 0: f32 soc (%), 4: f32 soh (%), 8: u16 dcBusRaw |
 * | BATT_STATUS (8) | 0: u32 faultBitsPos, 4: u32 faultBitsNeg |
 * | BATT_TEMPS (n+3) | 0: u8 n, 1: n × i8 temperatures (°C), 1+n: u8 valid, 2+n: u8 used |
 * | BATT_PARAMS (4) | 0: u8 series, 1: u8 parallel, 2: u16 capacityWh |
 * | BATT_FW | str posVersion, str negVersion, u16 buildNumber |
 * | BATT_SIGS (14) | 0: pos entry, 6: neg entry, 12: u16 combined; an entry (6) is 0: u16 dcBus, 2: i16 temp, 4: u8 humidity, 5: u8 control |
 * | CHARGER (21) | 0: f32 reqCurrentA, 4: f32 reportedCurrentA, 8: u16 cellChargeVoltage, 10: u16 maxChargeCurrent, 12: u16 maxChargePower, 14: u8 maxChargeSoc, 15: u16 reqVoltage, 17: u16 reportedVoltage, 19: u8 chargerStatus, 20: bool enabled |
 * | VCU_VERS | str picVersion ("major.minor.patch"), str topVersion, str bottomVersion, str fwfsVersion, i32 serialNumber |
 * | VCU_INFO (20) | 0: i32 field1, 4: i32 field2, 8: i32 field3, 12: i32 field4, 16: i32 field5 |
 * | INV_INFO | 0: u32 faults, 4: u16 status, 6: u8 humidity, 7: u16 mccData1Bad, 9: str logicFw, then str gateFw, u8 hwVer |
 * | INV_SIGS (14) | 0: u16 dcBus, 2: i16 iqRef, 4: i16 idRef, 6: i16 iq, 8: i16 id, 10: i16 vq, 12: i16 vd |
 *
 * LIVE_TLV: records `[type:u8][length:u8][payload:length]` back to back; types 1 = speed,
 * 2 = throttle, 3 = imu, 4 = maps, 5 = totals, 6 = estimations, 7 = racing, each payload laid out
 * as that characteristic above. Unknown types are skipped by their length; a record whose header or
 * payload runs past the frame end throws [IllegalArgumentException].
 *
 * VCU_CONFIG: the app writes `[0x00, type]` to read and `[0x01, type, payload…]` to write; the bike
 * answers both with a notification `[type, payload…]` carrying its current value of that type.
 *
 * | Type | Payload |
 * |---|---|
 * | [CONFIG_MAP] 0x01 | 0: u8 mapIndex, 1: u8 curveIndex, 2: u8 torquePct, 3: u8 regenPct |
 * | [CONFIG_LOCK] 0x02 | 0: u8 enabled (0/1), 1: u8 lockType (0 = auto, 1 = PIN, 2 = app), 2: u16 timeoutS, 4: u16 pin (0..9999, meaningful when lockType = 1) |
 * | [CONFIG_LOCK_SAVE] 0x03 | written with no payload; the bike persists its current lock config and answers with a [CONFIG_LOCK] frame |
 * | [CONFIG_CHARGER] 0x04 | 0: u16 currentDeciA (A × 10), 2: u16 powerW, 4: u8 maxSocPct |
 */
object StarkParser {

    const val CONFIG_MAP = 0x01
    const val CONFIG_LOCK = 0x02
    const val CONFIG_LOCK_SAVE = 0x03
    const val CONFIG_CHARGER = 0x04

    /** Receives the records of one LIVE_TLV frame, in frame order. */
    interface TlvLiveDataCallback {
        fun onSpeed(d: SpeedData)
        fun onThrottle(d: ThrottleData)
        fun onImu(d: ImuData)
        fun onMaps(d: MapsData)
        fun onTotals(d: TotalsData)
        fun onEstimations(d: EstimationsData)
        fun onRacing(d: RacingData)
    }

    private fun buf(value: ByteArray): ByteBuffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN)
    private fun ByteBuffer.u8(): Int = get().toInt() and 0xFF
    private fun ByteBuffer.i8(): Int = get().toInt()
    private fun ByteBuffer.u16(): Int = short.toInt() and 0xFFFF
    private fun ByteBuffer.i16(): Int = short.toInt()
    private fun ByteBuffer.u32(): Long = int.toLong() and 0xFFFFFFFFL
    private fun ByteBuffer.bool(): Boolean = get().toInt() != 0
    private fun ByteBuffer.str(): String = ByteArray(u8()).also { get(it) }.toString(Charsets.UTF_8)

    fun parseSpeed(value: ByteArray): SpeedData = buf(value).run { SpeedData(float, u16()) }

    fun parseThrottle(value: ByteArray): ThrottleData = buf(value).run { ThrottleData(u16(), i16(), i16()) }

    fun parseImu(value: ByteArray): ImuData = buf(value).run { ImuData(i16(), i16(), i16(), i16(), i16(), i16()) }

    fun parseMaps(value: ByteArray): MapsData = buf(value).run { MapsData(u8()) }

    fun parseTotals(value: ByteArray): TotalsData = buf(value).run { TotalsData(u32(), u32(), u32(), u32()) }

    fun parseEstimations(value: ByteArray): EstimationsData = buf(value).run { EstimationsData(u16(), u16(), float) }

    fun parseRacing(value: ByteArray): RacingData = buf(value).run { RacingData(u8(), u8(), u8(), u8(), u32()) }

    fun parseStatusBits(value: ByteArray): StatusBitsData =
        buf(value).run { StatusBitsData(int, int, int, int, int, bool()) }

    fun parseBatterySoc(value: ByteArray): BatterySocData = buf(value).run { BatterySocData(float, float, u16()) }

    fun parseBatteryStatus(value: ByteArray): BatteryStatusData = buf(value).run { BatteryStatusData(int, int) }

    fun parseBatteryTemps(value: ByteArray): BatteryTempData =
        buf(value).run { BatteryTempData(IntArray(u8()) { i8() }, u8(), u8()) }

    fun parseBatteryParams(value: ByteArray): BatteryParamsData = buf(value).run { BatteryParamsData(u8(), u8(), u16()) }

    fun parseBatteryFw(value: ByteArray): BatteryFwData = buf(value).run { BatteryFwData(str(), str(), u16()) }

    fun parseBatterySignals(value: ByteArray): BatterySignalsData =
        buf(value).run { BatterySignalsData(bmsEntry(), bmsEntry(), u16()) }

    private fun ByteBuffer.bmsEntry(): BmsSignalEntry = BmsSignalEntry(u16(), i16(), u8(), u8())

    fun parseCharger(value: ByteArray): ChargerData = buf(value).run {
        ChargerData(float, float, u16(), u16(), u16(), u8(), u16(), u16(), u8(), bool())
    }

    fun parseVcuVersions(value: ByteArray): VcuVersionsData =
        buf(value).run { VcuVersionsData(str(), str(), str(), str(), int) }

    fun parseVcuInfo(value: ByteArray): VcuInfoData = buf(value).run { VcuInfoData(int, int, int, int, int) }

    fun parseInverterInfo(value: ByteArray): InverterInfoData =
        buf(value).run { InverterInfoData(int, u16(), u8(), u16(), str(), str(), u8()) }

    fun parseInverterSignals(value: ByteArray): InverterSignalsData =
        buf(value).run { InverterSignalsData(u16(), i16(), i16(), i16(), i16(), i16(), i16()) }

    /** Walks the records of a LIVE_TLV frame and hands each known one to [cb]. */
    fun dispatchTlvLiveData(value: ByteArray, cb: TlvLiveDataCallback) {
        var i = 0
        while (i < value.size) {
            require(i + 2 <= value.size) { "TLV header truncated at $i" }
            val type = value[i].toInt() and 0xFF
            val len = value[i + 1].toInt() and 0xFF
            val start = i + 2
            require(start + len <= value.size) { "TLV record type $type runs past the frame end" }
            val p = value.copyOfRange(start, start + len)
            when (type) {
                1 -> cb.onSpeed(parseSpeed(p))
                2 -> cb.onThrottle(parseThrottle(p))
                3 -> cb.onImu(parseImu(p))
                4 -> cb.onMaps(parseMaps(p))
                5 -> cb.onTotals(parseTotals(p))
                6 -> cb.onEstimations(parseEstimations(p))
                7 -> cb.onRacing(parseRacing(p))
                else -> { /* unknown type — skipped */ }
            }
            i = start + len
        }
    }
}
