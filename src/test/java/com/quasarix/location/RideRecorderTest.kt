/*
 * Checks RideRecorder's rules for when a ride starts and stops, from location-service and bike
 * (BLE) edges and the bike's grace timer, and RideBuffer's spill to disk and gzip MessagePack
 * output. setUp points the recorder at a temporary folder and routes each finished ride's file
 * into `file` while counting down `finished`. Tests make edges or start and stop calls, then
 * `awaitRecords` blocks for the save and decodes the file into records, each a MessagePack array
 * whose first element is a record tag. The latch is renewed after each wait so one test can await
 * several rides.
 */
package com.quasarix.location

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.msgpack.core.MessagePack
import org.msgpack.value.Value
import org.robolectric.RobolectricTestRunner

/** Job 23: a ride starts on both edges, stops on location loss or after the bike's grace; gzip MessagePack. */
@RunWith(RobolectricTestRunner::class)
class RideRecorderTest {

    @get:Rule val tmp = TemporaryFolder()

    /**
     * Replaced after each await, since a CountDownLatch cannot be reset.
     */
    private var finished = CountDownLatch(1)
    private var file: File? = null

    @Before fun setUp() {
        RideRecorder.init(tmp.root)
        RideRecorder.onRideFinished = { _, f, _ -> file = f; finished.countDown() }
    }

    /** Both sources off and the recorder idle, as after a fresh start. */
    @After fun tearDown() {
        RideRecorder.onLocationServiceStopped()
        RideRecorder.onBleDisconnected()
        // Both sources are turned off so any ride ends, then this waits for its save to finish.
        while (RideRecorder.state != RideRecorder.State.IDLE) Thread.sleep(10)
        RideRecorder.onRideFinished = null
    }

    /** The records of a finished ride; GZIPInputStream refuses anything not gzip. */
    private fun awaitRecords(): List<List<Value>> {
        assertTrue(finished.await(10, TimeUnit.SECONDS))
        finished = CountDownLatch(1)
        return decode(file!!)
    }

    private fun decode(f: File): List<List<Value>> =
        MessagePack.newDefaultUnpacker(GZIPInputStream(f.inputStream())).use { u ->
            generateSequence { if (u.hasNext()) u.unpackValue().asArrayValue().list() else null }.toList()
        }

    private fun recording() = RideRecorder.state == RideRecorder.State.RECORDING

    @Test
    fun rideStartsOnBothEdgesInEitherOrderAndStopsWithLocation() {
        RideRecorder.onLocationServiceStarted()
        assertFalse(recording())
        RideRecorder.onBleRunning()
        assertTrue(recording())
        RideRecorder.addSpeed(36.5f, 4660)
        RideRecorder.onLocationServiceStopped()
        assertFalse(recording())
        val records = awaitRecords()
        // One speed record, tagged "s", sits between two "e" records; its fourth element is the
        // value 4660 passed to addSpeed.
        assertEquals(listOf("e", "s", "e"), records.map { it[0].asStringValue().asString() })
        assertEquals(4660, records[1][3].asIntegerValue().toInt())
        assertEquals(2, records[2][2].asIntegerValue().toInt())

        // The bike stayed on: a location edge alone does not start a new ride.
        RideRecorder.onLocationServiceStarted()
        assertFalse(recording())

        // With location off, the bike reconnecting alone must not start a ride; location then
        // returning completes both edges in the other order.
        RideRecorder.onLocationServiceStopped()
        RideRecorder.onBleDisconnected()
        RideRecorder.onBleRunning()
        assertFalse(recording())
        RideRecorder.onLocationServiceStarted()
        assertTrue(recording())
    }

    @Test
    fun rideStartedWhileTheLastIsSavedKeepsRecording() {
        RideRecorder.startRide()
        RideRecorder.stopRide()
        // Starting again before the first file is saved must open a new ride, not be cancelled by
        // the first ride's completion.
        RideRecorder.startRide()      // the stopped ride's file is still being written
        RideRecorder.addSpeed(20f, 2000)
        // This await receives the first ride's file; the recorder must still be recording the
        // second.
        awaitRecords()
        assertTrue(recording())
        RideRecorder.stopRide()
        assertEquals(listOf("e", "s", "e"), awaitRecords().map { it[0].asStringValue().asString() })
    }

    @Test
    fun bikeDropStopsRideOnlyAfterGrace() {
        RideRecorder.onLocationServiceStarted()
        RideRecorder.onBleRunning()
        val id = RideRecorder.rideId
        RideRecorder.onBleDisconnected()
        RideRecorder.onBleRunning()      // back within the grace: same ride, timer cancelled
        Thread.sleep(1000)
        assertEquals(id, RideRecorder.rideId)
        val dropped = System.currentTimeMillis()
        RideRecorder.onBleDisconnected()
        assertTrue(recording())
        // The latch timeout of 40 s leaves 10 s beyond the 30 s the ride must outlast the drop.
        assertTrue(finished.await(40, TimeUnit.SECONDS))
        assertTrue(System.currentTimeMillis() - dropped >= 30_000)
    }

    @Test
    fun bufferSpillsToDiskPastItsLimitAndGzipsEveryRecord() {
        val spill = File(tmp.root, "spill.msgpack")
        val buffer = RideBuffer(spill)
        var n = 0
        // Records are added until the spill file appears, so n counts every record written so far,
        // then one more goes after the spill.
        while (!spill.exists()) { buffer.addGps(45.0, 7.0, 300.0, n++.toFloat()) }
        buffer.addGps(45.0, 7.0, 300.0, n++.toFloat())
        val gz = File(tmp.root, "ride.msgpack.gz")
        buffer.finalise(gz)
        // Finalise must consume the spill file and produce a gzip holding all n records in order,
        // the last carrying the float n − 1.
        assertFalse(spill.exists())
        val records = decode(gz)
        assertEquals(n, records.size)
        assertEquals((n - 1).toFloat(), records.last()[5].asFloatValue().toFloat())
    }
}
