/*
 * Keeps one SQLite row per recorded ride and tracks its upload state as PENDING, UPLOADED or
 * FAILED. Constructing the repository opens the writable database once, creating the table on a
 * fresh install or adding last_error when upgrading from version 1, and every method shares that
 * handle. insertRide adds rides as PENDING, the mark methods and resetFailedToPending move rows
 * between states, and allRides and pendingUploads read rows back as RideSummary objects in
 * opposite start-time orders.
 */
package com.quasarix.location

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import java.io.File

class RideRepository(context: Context) {

    companion object {
        private const val TAG = "RideRepository"
        private const val DB_NAME = "rides.db"
        /**
         * Raising this runs onUpgrade on existing databases, while fresh installs get the full
         * onCreate schema, which already includes last_error.
         */
        private const val DB_VER = 2
        private const val TABLE = "rides"
    }

    /**
     * The helper is anonymous and only its writable database is kept, so creation or upgrade
     * happens eagerly when the repository is constructed.
     */
    private val db: SQLiteDatabase = object : SQLiteOpenHelper(
        context, DB_NAME, null, DB_VER
    ) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("""
                CREATE TABLE $TABLE (
                    id            TEXT PRIMARY KEY,
                    start_ts      INTEGER NOT NULL,
                    end_ts        INTEGER NOT NULL,
                    file_path     TEXT NOT NULL,
                    sample_count  INTEGER NOT NULL DEFAULT 0,
                    upload_status TEXT NOT NULL DEFAULT 'PENDING',
                    last_error    TEXT
                )
            """.trimIndent())
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Only version-1 databases lack last_error, and adding an existing column again would
            // fail with a duplicate-column error.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE $TABLE ADD COLUMN last_error TEXT")
            }
        }
    }.writableDatabase

    fun insertRide(
        rideId: String,
        startMs: Long,
        endMs: Long,
        file: File,
        sampleCount: Int
    ) {
        val cv = ContentValues().apply {
            put("id",            rideId)
            put("start_ts",      startMs)
            put("end_ts",        endMs)
            put("file_path",     file.absolutePath)
            put("sample_count",  sampleCount)
            // Every new ride starts as PENDING, so pendingUploads returns it until a mark method
            // changes the status.
            put("upload_status", "PENDING")
        }
        // CONFLICT_IGNORE: an existing ride with the same id is kept and the insert returns -1.
        val result = db.insertWithOnConflict(TABLE, null, cv,
            SQLiteDatabase.CONFLICT_IGNORE)
        if (result == -1L) {
            Log.w(TAG, "insertRide: conflict for $rideId (already exists)")
        } else {
            // Integer division truncates the size, so a 2047-byte file logs as 1 KB.
            Log.i(TAG, "Ride $rideId saved to DB (${file.length() / 1024} KB, $sampleCount samples)")
        }
    }

    /**
     * Only the status changes, and any earlier last_error text stays on the row; an unknown id
     * updates zero rows and raises no error.
     */
    fun markUploaded(rideId: String) {
        db.update(TABLE, ContentValues().apply {
            put("upload_status", "UPLOADED")
        }, "id = ?", arrayOf(rideId))
    }

    fun markFailed(rideId: String, error: String? = null) {
        db.update(TABLE, ContentValues().apply {
            put("upload_status", "FAILED")
            // A null error writes SQL NULL, so a new failure without a message clears the previous
            // error text.
            put("last_error", error)
        }, "id = ?", arrayOf(rideId))
    }

    fun markPending(rideId: String) {
        db.update(TABLE, ContentValues().apply {
            put("upload_status", "PENDING")
            putNull("last_error")
        }, "id = ?", arrayOf(rideId))
    }

    /**
     * Requeues every FAILED row at once and clears their errors, while UPLOADED rows are left
     * untouched.
     */
    fun resetFailedToPending() {
        db.update(TABLE, ContentValues().apply {
            put("upload_status", "PENDING")
            putNull("last_error")
        }, "upload_status = ?", arrayOf("FAILED"))
    }

    data class RideSummary(
        val id: String,
        val startMs: Long,
        val endMs: Long,
        val filePath: String,
        val sampleCount: Int,
        val uploadStatus: String,
        val lastError: String? = null
    ) {
        /**
         * Truncates toward zero, so startMs 1000 and endMs 62500 give 61 seconds.
         */
        val durationS: Long get() = (endMs - startMs) / 1000L
        val file: File get() = File(filePath)
    }

    fun allRides(): List<RideSummary> {
        val results = mutableListOf<RideSummary>()
        // A null selection returns every row, newest ride first, and an empty table yields an
        // empty list.
        db.query(TABLE, null, null, null, null, null, "start_ts DESC").use { c ->
            while (c.moveToNext()) {
                results.add(RideSummary(
                    id           = c.getString(c.getColumnIndexOrThrow("id")),
                    startMs      = c.getLong(c.getColumnIndexOrThrow("start_ts")),
                    endMs        = c.getLong(c.getColumnIndexOrThrow("end_ts")),
                    filePath     = c.getString(c.getColumnIndexOrThrow("file_path")),
                    sampleCount  = c.getInt(c.getColumnIndexOrThrow("sample_count")),
                    uploadStatus = c.getString(c.getColumnIndexOrThrow("upload_status")),
                    lastError    = c.getString(c.getColumnIndexOrThrow("last_error"))
                ))
            }
        }
        return results
    }

    fun pendingUploads(): List<RideSummary> {
        val results = mutableListOf<RideSummary>()
        // Oldest pending rides come first, so callers process uploads in recording order.
        db.query(TABLE, null, "upload_status = ?", arrayOf("PENDING"),
            null, null, "start_ts ASC").use { c ->
            while (c.moveToNext()) {
                results.add(RideSummary(
                    id           = c.getString(c.getColumnIndexOrThrow("id")),
                    startMs      = c.getLong(c.getColumnIndexOrThrow("start_ts")),
                    endMs        = c.getLong(c.getColumnIndexOrThrow("end_ts")),
                    filePath     = c.getString(c.getColumnIndexOrThrow("file_path")),
                    sampleCount  = c.getInt(c.getColumnIndexOrThrow("sample_count")),
                    uploadStatus = c.getString(c.getColumnIndexOrThrow("upload_status")),
                    lastError    = c.getString(c.getColumnIndexOrThrow("last_error"))
                ))
            }
        }
        return results
    }

    /**
     * Removes only the database row and leaves the ride file on disk.
     */
    fun deleteRide(rideId: String) {
        db.delete(TABLE, "id = ?", arrayOf(rideId))
    }
}
