/*
 * Checks each StarkParser parse function against a hand-written payload by comparing the returned
 * data class with the expected one. It then checks that short payloads throw. Finally it checks
 * that dispatchTlvLiveData walks a frame of type, length and payload records, routing each known
 * type to its matching callback.
 */
package com.quasarix.location

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.BufferUnderflowException

/** Checks [StarkParser] against frames written by hand from its KDoc table. */
class StarkParserTest {

    /**
     * Takes Ints so that bytes above 0x7F need no casts; toByte keeps the low eight bits.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun liveDataLayouts() {
        assertEquals(SpeedData(42.5f, 5000), StarkParser.parseSpeed(bytes(0x00, 0x00, 0x2A, 0x42, 0x88, 0x13)))
        // The expected -100 shows that the second throttle field is read as signed.
        assertEquals(ThrottleData(512, -100, 25), StarkParser.parseThrottle(bytes(0x00, 0x02, 0x9C, 0xFF, 0x19, 0x00)))
        assertEquals(
            ImuData(1000, -1000, 16384, 1, -1, 300),
            StarkParser.parseImu(bytes(0xE8, 0x03, 0x18, 0xFC, 0x00, 0x40, 0x01, 0x00, 0xFF, 0xFF, 0x2C, 0x01))
        )
        assertEquals(MapsData(3), StarkParser.parseMaps(bytes(0x03)))
        // 4000000000 is above Int.MAX_VALUE (2147483647), so the second totals field must come
        // back unsigned, in a Long.
        assertEquals(
            TotalsData(123456L, 4000000000L, 90L, 3600L),
            StarkParser.parseTotals(bytes(
                0x40, 0xE2, 0x01, 0x00, 0x00, 0x28, 0x6B, 0xEE, 0x5A, 0x00, 0x00, 0x00, 0x10, 0x0E, 0x00, 0x00))
        )
        assertEquals(EstimationsData(120, 95, 1500f), StarkParser.parseEstimations(bytes(0x78, 0x00, 0x5F, 0x00, 0x00, 0x80, 0xBB, 0x44)))
        assertEquals(RacingData(2, 1, 80, 3, 1700000000L), StarkParser.parseRacing(bytes(0x02, 0x01, 0x50, 0x03, 0x00, 0xF1, 0x53, 0x65)))
    }

    @Test
    fun statusBits() {
        val d = StarkParser.parseStatusBits(bytes(
            0x30, 0x00, 0x00, 0x00,   // misc: charging, locked
            0x06, 0x00, 0x00, 0x00,   // indicator: blinkers right and left
            0x20, 0x00, 0x00, 0x80,   // alert: over-voltage cells, top bit set
            0x01, 0x00, 0x00, 0x00,   // fault: general
            0x34, 0x12, 0x00, 0x00,   // info
            0x01                      // update available
        ))
        // 0x80000020.toInt() is negative, so the alert word must keep bit 31 when it is read into
        // an Int.
        assertEquals(StatusBitsData(0x30, 0x06, 0x80000020.toInt(), 0x01, 0x1234, true), d)
        // The flag properties are derived from those words; the first two checks pair set flags
        // with one that is left clear.
        assertTrue(d.isCharging && d.isLocked && !d.isWalking)
        assertTrue(d.hasBlinkerRight && d.hasBlinkerLeft && !d.hasHighBeam)
        assertTrue(d.battOverVoltageCells && d.hasGeneralFault)
    }

    @Test
    fun batteryAndChargerLayouts() {
        assertEquals(BatterySocData(80f, 95.5f, 3600),
            StarkParser.parseBatterySoc(bytes(0x00, 0x00, 0xA0, 0x42, 0x00, 0x00, 0xBF, 0x42, 0x10, 0x0E)))
        assertEquals(BatteryStatusData(5, 0x100), StarkParser.parseBatteryStatus(bytes(0x05, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00)))
        val temps = StarkParser.parseBatteryTemps(bytes(0x03, 0x19, 0xF6, 0x1E, 0x03, 0x02))
        // The list holds three temperatures, one of them negative, so each is read as signed;
        // valid and used are separate counts kept beside it.
        assertArrayEquals(intArrayOf(25, -10, 30), temps.temperatures)
        assertEquals(3, temps.valid)
        assertEquals(2, temps.used)
        assertEquals(BatteryParamsData(96, 4, 5000), StarkParser.parseBatteryParams(bytes(0x60, 0x04, 0x88, 0x13)))
        // Version strings are length-prefixed, which shortPayloadsThrow also relies on.
        assertEquals(BatteryFwData("1.2", "1.3", 42),
            StarkParser.parseBatteryFw(bytes(0x03, 0x31, 0x2E, 0x32, 0x03, 0x31, 0x2E, 0x33, 0x2A, 0x00)))
        assertEquals(
            BatterySignalsData(BmsSignalEntry(400, -5, 40, 1), BmsSignalEntry(398, 20, 41, 0), 798),
            StarkParser.parseBatterySignals(bytes(
                0x90, 0x01, 0xFB, 0xFF, 0x28, 0x01, 0x8E, 0x01, 0x14, 0x00, 0x29, 0x00, 0x1E, 0x03))
        )
        assertEquals(
            ChargerData(12.5f, 10f, 4150, 16, 3300, 90, 398, 396, 2, true),
            StarkParser.parseCharger(bytes(
                0x00, 0x00, 0x48, 0x41, 0x00, 0x00, 0x20, 0x41, 0x36, 0x10, 0x10, 0x00, 0xE4, 0x0C,
                0x5A, 0x8E, 0x01, 0x8C, 0x01, 0x02, 0x01))
        )
    }

    @Test
    fun vcuAndInverterLayouts() {
        // The fourth version is empty, so a zero-length string parses to "" rather than failing.
        assertEquals(
            VcuVersionsData("1.4.1", "2.0", "3", "", 123456),
            StarkParser.parseVcuVersions(bytes(
                0x05, 0x31, 0x2E, 0x34, 0x2E, 0x31, 0x03, 0x32, 0x2E, 0x30, 0x01, 0x33, 0x00,
                0x40, 0xE2, 0x01, 0x00))
        )
        // The expected -1 shows that the second info field is signed.
        assertEquals(
            VcuInfoData(1, -1, 256, 0, 7),
            StarkParser.parseVcuInfo(bytes(
                0x01, 0x00, 0x00, 0x00, 0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0x01, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x07, 0x00, 0x00, 0x00))
        )
        assertEquals(
            InverterInfoData(0x10, 3, 35, 2, "L1", "G2", 5),
            StarkParser.parseInverterInfo(bytes(
                0x10, 0x00, 0x00, 0x00, 0x03, 0x00, 0x23, 0x02, 0x00, 0x02, 0x4C, 0x31, 0x02, 0x47, 0x32, 0x05))
        )
        assertEquals(
            InverterSignalsData(400, 100, -50, 98, -48, 12, -3),
            StarkParser.parseInverterSignals(bytes(
                0x90, 0x01, 0x64, 0x00, 0xCE, 0xFF, 0x62, 0x00, 0xD0, 0xFF, 0x0C, 0x00, 0xFD, 0xFF))
        )
    }

    @Test
    fun shortPayloadsThrow() {
        // Five bytes is one fewer than the six that the speed payload in liveDataLayouts needs;
        // the parser lets the buffer underflow surface instead of returning a partial value.
        assertThrows(BufferUnderflowException::class.java) { StarkParser.parseSpeed(bytes(0x00, 0x00, 0x2A, 0x42, 0x88)) }
        // The string length byte claims 5 bytes where only 2 follow.
        assertThrows(BufferUnderflowException::class.java) { StarkParser.parseBatteryFw(bytes(0x05, 0x31, 0x2E)) }
    }

    @Test
    fun tlvFrameReachesCallbacksAndSkipsUnknownTypes() {
        val got = mutableListOf<Any>()
        // Every callback appends to one list, so its contents show both which records were
        // dispatched and in what order.
        val cb = object : StarkParser.TlvLiveDataCallback {
            override fun onSpeed(d: SpeedData) { got += d }
            override fun onThrottle(d: ThrottleData) { got += d }
            override fun onImu(d: ImuData) { got += d }
            override fun onMaps(d: MapsData) { got += d }
            override fun onTotals(d: TotalsData) { got += d }
            override fun onEstimations(d: EstimationsData) { got += d }
            override fun onRacing(d: RacingData) { got += d }
        }
        StarkParser.dispatchTlvLiveData(bytes(
            0x01, 0x06, 0x00, 0x00, 0x2A, 0x42, 0x88, 0x13,   // speed
            0x09, 0x02, 0xAA, 0xBB,                           // unknown type 9, skipped
            0x04, 0x01, 0x03,                                 // maps
            0x07, 0x08, 0x02, 0x01, 0x50, 0x03, 0x00, 0xF1, 0x53, 0x65   // racing
        ), cb)
        // Three results arrive in frame order: the type 9 record was skipped by its length and
        // reached no callback.
        assertEquals(listOf(SpeedData(42.5f, 5000), MapsData(3), RacingData(2, 1, 80, 3, 1700000000L)), got)

        // A record whose length runs past the frame end throws.
        assertThrows(IllegalArgumentException::class.java) {
            // The first record is complete, but the second claims more bytes than remain; this
            // surfaces as IllegalArgumentException, not as the underflow seen in
            // shortPayloadsThrow.
            StarkParser.dispatchTlvLiveData(bytes(0x04, 0x01, 0x03, 0x05, 0x10, 0x40, 0xE2), cb)
        }
    }
}
