/*
 * Uploads a single ride file per job run and records the outcome in RideRepository. enqueue packs
 * the ride id and file path into input data and requires a network connection, and doWork reads
 * them back, checks the file and attempt count, and gets an ID token from CognitoAuthManager. It
 * then posts the ride id and size to the upload-url endpoint and PUTs the whole file to the
 * returned URL. Success marks the ride UPLOADED, a missing file or the final failed attempt marks
 * it FAILED, and missing input data fails the job without touching the database.
 */
package com.quasarix.location

import android.content.Context
import android.util.Log

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * WorkManager job that uploads one ride file to S3 through a presigned URL.
 * Retries with exponential backoff on failure.
 *
 * After MAX_ATTEMPTS failed attempts, marks the ride FAILED in the ride database
 * and returns Result.failure() so WorkManager stops retrying.
 */
class RideUploadWorker(
    private val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        const val KEY_RIDE_ID  = "ride_id"
        const val KEY_FILE_PATH = "file_path"
        private const val TAG         = "RideUploadWorker"
        /**
         * runAttemptCount starts at 0, so at most three runs happen: counts 0, 1 and 2.
         */
        private const val MAX_ATTEMPTS = 3

        fun enqueue(context: Context, rideId: String, filePath: String) {
            val data = Data.Builder()
                .putString(KEY_RIDE_ID,   rideId)
                .putString(KEY_FILE_PATH, filePath)
                .build()
            val request = OneTimeWorkRequest.Builder(RideUploadWorker::class.java)
                .setInputData(data)
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag("ride_upload_$rideId")
                .build()
            WorkManager.getInstance(context).enqueue(request)
            Log.i(TAG, "Enqueued upload job for ride $rideId")
        }
    }

    /**
     * The long write timeout allows for sending large file bodies, and each worker instance builds
     * its own client.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.MINUTES)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    override suspend fun doWork(): Result {
        // Without an id or path the ride cannot be located, so the job stops and the row keeps its
        // current status.
        val rideId   = inputData.getString(KEY_RIDE_ID)   ?: return Result.failure()
        val filePath = inputData.getString(KEY_FILE_PATH) ?: return Result.failure()
        val file     = File(filePath)

        if (!file.exists()) {
            Log.w(TAG, "File missing for ride $rideId — giving up")
            markFailed(rideId, "File missing on device")
            return Result.failure()
        }

        // Give up after MAX_ATTEMPTS consecutive failures.
        // WorkManager's runAttemptCount tracks retries for this specific job.
        if (runAttemptCount >= MAX_ATTEMPTS) {
            Log.w(TAG, "Max attempts reached for ride $rideId — giving up")
            markFailed(rideId, "Max retries reached ($MAX_ATTEMPTS)")
            return Result.failure()
        }

        return try {
            Log.i(TAG, "Attempt ${runAttemptCount + 1}/$MAX_ATTEMPTS for ride $rideId")

            val auth  = CognitoAuthManager(context)
            // A missing token throws into the catch block, so it counts as a failed attempt and is
            // retried like a network error.
            val token = auth.freshIdToken() ?: throw Exception("Not signed in — no token")

            // Only the first pair component, the upload URL, is used here.
            val (uploadUrl) = getPresignedUrl(token, rideId, file.length())

            val response = http.newCall(
                Request.Builder()
                    .url(uploadUrl)
                    .put(file.readBytes().toRequestBody("application/gzip".toMediaType()))
                    .build()
            ).execute()
            // Status code and isSuccessful are taken from the response line, so they stay readable
            // after the body is closed.
            response.close()

            if (!response.isSuccessful) throw Exception("S3 PUT ${response.code}")

            markUploaded(rideId)
            Log.i(TAG, "Ride $rideId uploaded via WorkManager ✓")
            Result.success()

        } catch (e: Exception) {
            Log.w(TAG, "Upload attempt failed for $rideId: ${e.message}")
            // runAttemptCount + 1 is this attempt's number: on the first run 1 < 3 gives a retry,
            // and on the third run 3 >= 3 marks the ride FAILED with the exception message.
            if (runAttemptCount + 1 >= MAX_ATTEMPTS) {
                // This was the last allowed attempt — mark FAILED and stop
                markFailed(rideId, e.message ?: "Unknown error")
                Result.failure()
            } else {
                // Still have attempts left — let WorkManager retry with backoff
                Result.retry()
            }
        }
    }

    private fun getPresignedUrl(token: String, rideId: String, size: Long): Pair<String, String> {
        val body = JSONObject().apply {
            put("rideId", rideId)
            put("sizeBytes", size)
        }.toString()

        val resp = http.newCall(
            Request.Builder()
                .url("https://upload-api.example/rides/upload-url")
                .post(body.toRequestBody("application/json".toMediaType()))
                .header("Authorization", "Bearer $token")
                .build()
        ).execute()

        // The body is read before the status check so that a non-2xx error message includes the
        // server's response text.
        val raw = resp.body?.string() ?: throw Exception("Empty upload-url response")
        if (!resp.isSuccessful) throw Exception("upload-url ${resp.code}: $raw")

        val json = JSONObject(raw)

        val uploadUrl = json.getString("uploadUrl")
        // getString throws if either key is absent, which turns a malformed reply into a failed
        // attempt.
        val s3Key = json.getString("s3Key")

        return Pair(uploadUrl, s3Key)
    }

    private fun markUploaded(rideId: String) {
        // Each call constructs a new RideRepository, which opens the database through its helper
        // before updating the row.
        RideRepository(context).markUploaded(rideId)
    }

    private fun markFailed(rideId: String, error: String? = null) {
        RideRepository(context).markFailed(rideId, error)
    }
}
