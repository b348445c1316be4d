package com.quasarix.location

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Uploads a gzipped ride file to S3 via a presigned PUT URL.
 *
 * Flow:
 *   1. [upload] is called with the gzip file
 *   2. Request a presigned URL, then PUT the file to S3
 *   3. On success   → mark ride uploaded in the repository
 *   4. On failure   → mark ride failed and schedule a WorkManager retry
 *   5. [uploadPending] retries all unuploaded rides
 */
class RideUploader(
    private val context: Context,
    private val repo:    RideRepository,
    private val auth:    CognitoAuthManager,
) {
    private val http  = OkHttpClient.Builder()
        .connectTimeout(30,  TimeUnit.SECONDS)
        .writeTimeout(5,     TimeUnit.MINUTES)
        .readTimeout (30,    TimeUnit.SECONDS)
        .build()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        private const val TAG      = "RideUploader"
        const val API_BASE = "https://api.rides.example"
    }

    /**
     * Upload a ride gzip file in the background.
     * The repository record status is updated by the upload itself.
     */
    fun upload(rideId: String, gzipFile: File) {
        scope.launch {
            doUpload(rideId, gzipFile)
        }
    }

    /**
     * Reset failed rides to pending and retry all pending uploads.
     */
    fun uploadPending() {
        scope.launch {
            repo.resetFailedToPending()
            val pending = repo.pendingUploads()
            Log.i(TAG, "uploadPending: ${pending.size} rides to retry")
            for (ride in pending) {
                val file = ride.file
                if (!file.exists()) {
                    Log.w(TAG, "Pending ride ${ride.id} file missing — marking failed")
                    repo.markFailed(ride.id)
                    continue
                }
                doUpload(ride.id, file)
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────

    private suspend fun doUpload(rideId: String, gzipFile: File) {
        val idToken = auth.freshIdToken()
        if (idToken == null) {
            Log.i(TAG, "Not signed in — skipping upload for $rideId (will retry after sign-in)")
            return
        }

        try {
            Log.i(TAG, "Uploading ride $rideId (${gzipFile.length() / 1024} KB)…")

            // 1. Get pre-signed S3 URL
            val (uploadUrl, _) = getPresignedUrl(rideId, gzipFile.length(), idToken)

            // 2. PUT gz bytes to S3
            val body    = gzipFile.readBytes().toRequestBody("application/gzip".toMediaType())
            val request = Request.Builder().url(uploadUrl).put(body).build()
            val resp    = http.newCall(request).execute()
            resp.close()

            if (!resp.isSuccessful) throw Exception("S3 PUT failed: ${resp.code}")

            // 3. Mark as uploaded
            repo.markUploaded(rideId)
            Log.i(TAG, "Ride $rideId uploaded successfully")

        } catch (e: Exception) {
            // Retries are scheduled through WorkManager via RideUploadWorker
            Log.e(TAG, "Upload failed for $rideId: ${e.message} — scheduling WorkManager retry")
            repo.markFailed(rideId)
            RideUploadWorker.enqueue(context, rideId, gzipFile.absolutePath)
        }
    }

    /**
     * Call POST [API_BASE]/rides/upload-url and parse the response.
     * Returns (uploadUrl, s3Key).
     * Throws on any non-2xx response or missing fields.
     */
    private fun getPresignedUrl(rideId: String, fileSizeBytes: Long, idToken: String): Pair<String, String> {
        val bodyJson = JSONObject().apply {
            put("rideId",     rideId)
            put("sizeBytes",  fileSizeBytes)
        }
        val req = Request.Builder()
            .url("${API_BASE}/rides/upload-url")
            .post(bodyJson.toString().toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer $idToken")
            .build()

        val resp = http.newCall(req).execute()
        val body = resp.body?.string() ?: throw Exception("Empty response from upload-url")
        if (!resp.isSuccessful) throw Exception("upload-url failed (${resp.code}): $body")

        val json      = JSONObject(body)
        val uploadUrl = json.getString("uploadUrl")
        val s3Key     = json.getString("s3Key")
        return Pair(uploadUrl, s3Key)
    }
}
