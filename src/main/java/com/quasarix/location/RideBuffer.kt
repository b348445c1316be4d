package com.quasarix.location

import android.util.Log
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.zip.GZIPOutputStream
import org.msgpack.core.MessagePack
import org.msgpack.core.MessagePacker
import org.msgpack.core.buffer.ArrayBufferOutput

/**
 * Accumulates ride telemetry in MessagePack format, spilling to a temp file
 * once the RAM threshold is reached.
 *
 * Each record is a MessagePack array: [type_string, wall_ms, field...]
 * type strings are short codes so records stay compact.
 *
 * Record format examples:
 *   ["g", <wall_ms>, lat, lon, alt_m, acc_m]
 *   ["s", <wall_ms>, speed_kmh, rpm]
 *   ["i", <wall_ms>, ax, ay, az, gx, gy, gz]
 *   ["t", <wall_ms>, odo_m, wh, air_s, ride_s]
 *   ["b", <wall_ms>, soc]
 *   ["m", <wall_ms>, motor_w]
 *   ["e", <wall_ms>, event_code]   → start=1, stop=2, pause=3
 *
 * finalise() writes the accumulated bytes gzipped to a file.
 */
class RideBuffer(private val spillFile: File) {

    companion object {
        private const val TAG            = "RideBuffer"
        private const val RAM_SPILL_BYTES = 64L * 1024 * 1024   // 64 MB

        const val EVENT_START = 1
        const val EVENT_STOP  = 2
        const val EVENT_PAUSE = 3
    }

    private val memoryChunks = mutableListOf<ByteArray>()
    private var memoryBytes   = 0L
    private var spilling      = false
    private var spillStream: OutputStream? = null
    private var packer: MessagePacker? = null
    private var sampleCount = 0

    // ── Public write methods ──────────────────────────────────────────────────

    fun addEvent(code: Int) = addSample { p ->
        p.packArrayHeader(3)
        p.packString("e"); p.packLong(System.currentTimeMillis()); p.packInt(code)
    }

    fun addGps(lat: Double, lon: Double, altM: Double, accM: Float) = addSample { p ->
        p.packArrayHeader(6)
        p.packString("g"); p.packLong(System.currentTimeMillis())
        p.packDouble(lat); p.packDouble(lon); p.packDouble(altM); p.packFloat(accM)
    }

    fun addSpeed(speedKmh: Float, rpm: Int) = addSample { p ->
        p.packArrayHeader(4)
        p.packString("s"); p.packLong(System.currentTimeMillis()); p.packFloat(speedKmh); p.packInt(rpm)
    }

    fun addImu(ax: Int, ay: Int, az: Int, gx: Int, gy: Int, gz: Int) = addSample { p ->
        p.packArrayHeader(8)
        p.packString("i"); p.packLong(System.currentTimeMillis())
        p.packInt(ax); p.packInt(ay); p.packInt(az); p.packInt(gx); p.packInt(gy); p.packInt(gz)
    }

    fun addTotals(odoM: Long, wh: Long, airS: Long, rideS: Long) = addSample { p ->
        p.packArrayHeader(6)
        p.packString("t"); p.packLong(System.currentTimeMillis())
        p.packLong(odoM); p.packLong(wh); p.packLong(airS); p.packLong(rideS)
    }

    fun addBattery(soc: Float) = addSample { p ->
        p.packArrayHeader(3)
        p.packString("b"); p.packLong(System.currentTimeMillis()); p.packFloat(soc)
    }

    fun addMotorW(motorW: Float) = addSample { p ->
        p.packArrayHeader(3)
        p.packString("m"); p.packLong(System.currentTimeMillis()); p.packFloat(motorW)
    }

    fun sampleCount(): Int = sampleCount

    // ── Internal ──────────────────────────────────────────────────────────────

    @Synchronized
    private fun addSample(block: (MessagePacker) -> Unit) {
        val buf = ArrayBufferOutput()
        val p   = MessagePack.newDefaultPacker(buf)
        block(p)
        p.flush()
        val bytes = buf.toByteArray()
        sampleCount++

        if (spilling) {
            try { packer?.let { block(it); it.flush() } }
            catch (e: Exception) { Log.e(TAG, "spill write failed: ${e.message}") }
        } else {
            memoryChunks.add(bytes)
            memoryBytes += bytes.size
            if (memoryBytes >= RAM_SPILL_BYTES) startSpilling()
        }
    }

    private fun startSpilling() {
        Log.i(TAG, "RAM threshold reached (${memoryBytes} bytes), spilling to ${spillFile.path}")
        try {
            spillStream = spillFile.outputStream()
            packer      = MessagePack.newDefaultPacker(spillStream!!)
            // Flush accumulated memory chunks to disk first
            for (chunk in memoryChunks) spillStream!!.write(chunk)
            memoryChunks.clear(); memoryBytes = 0L
            spilling = true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start spilling: ${e.message}")
            runCatching { spillStream?.close() }
            spillStream = null; packer = null
        }
    }

    /**
     * Finalise the buffer: gzip the accumulated data to [destGzip].
     */
    @Synchronized
    @Throws(IOException::class)
    fun finalise(destGzip: File) {
        packer?.flush(); packer?.close()
        spillStream?.close()
        Log.i(TAG, "Finalising ride buffer: $sampleCount samples, spilling=$spilling")

        GZIPOutputStream(destGzip.outputStream()).use { gz ->
            if (!spilling) {
                for (chunk in memoryChunks) gz.write(chunk)
            } else {
                spillFile.inputStream().use { it.copyTo(gz) }
                spillFile.delete()
            }
        }
        memoryChunks.clear(); memoryBytes = 0L
        Log.i(TAG, "Ride buffer finalised → ${destGzip.path} (${destGzip.length()} bytes gzipped)")
    }
}
