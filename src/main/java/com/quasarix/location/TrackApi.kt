/*
 * Makes blocking HTTP calls to a track service using org.json and a caller-supplied OkHttpClient.
 * Each method builds a request, runs execute() on the calling thread, and closes the response
 * through use. Any non-2xx status becomes a plain Exception carrying the code; all calls except
 * the nearby lookup also include the response body text. The nearby lookup sends no Authorization
 * header, while every write sends the token as the raw header value.
 */
package com.quasarix.location

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object TrackApi {
    /**
     * Every request URL starts here, followed by /tracks or /tracks/{id}.
     */
    private const val API_BASE = "https://api.tracks.example"
    /**
     * Shared by every request that carries a JSON body.
     */
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    @Throws(Exception::class)
    fun createTrack(
        http: OkHttpClient,
        token: String,
        req: CreateTrackRequest
    ): CreateTrackResponse {
        // org.json's put throws JSONException for a NaN or infinite Double, so bad coordinates or
        // widths fail here, before any network call.
        val json = JSONObject().apply {
            put("name", req.name)
            put("lat", req.lat)
            put("lon", req.lon)
            put("bearing", req.bearing)
            put("widthM", req.widthM)
        }
        val body = json.toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("$API_BASE/tracks")
            .post(body)
            .addHeader("Authorization", token)
            .build()

        // use closes the response whether the block returns or throws.
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // body?.string() consumes the error body to put it in the message, so nothing else
                // can read it afterwards.
                throw Exception("createTrack failed: ${response.code} ${response.body?.string()}")
            }
            val json = JSONObject(response.body!!.string())
            // getString throws JSONException when trackId is missing, even after a 2xx status.
            val trackId = json.getString("trackId")
            return CreateTrackResponse(trackId)
        }
    }

    @Throws(Exception::class)
    fun nearbyTracks(
        http: OkHttpClient,
        lat: Double,
        lon: Double,
        radiusM: Int = 5000
    ): NearbyTracksResponse {
        // The query string is built by interpolation; lat=52.1, lon=21.0 with the default radius
        // gives /tracks/nearby?lat=52.1&lon=21.0&radiusM=5000.
        val request = Request.Builder()
            .url("$API_BASE/tracks/nearby?lat=$lat&lon=$lon&radiusM=$radiusM")
            .get()
            .build()

        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw Exception("nearbyTracks failed: ${response.code}")
            }
            val json = JSONObject(response.body!!.string())
            // A response without a tracks array yields an empty list instead of an error.
            val arr = json.optJSONArray("tracks") ?: JSONArray()
            // Indexes 0 until length() to walk the array, because the loop needs each element by
            // position.
            val tracks = (0 until arr.length()).map { i ->
                val t = arr.getJSONObject(i)
                // A missing required field throws, which fails the whole list. optDouble returns
                // NaN when distanceM is absent, and that becomes null. An empty createdBy also
                // becomes null.
                TrackDefinition(
                    trackId = t.getString("trackId"),
                    name = t.getString("name"),
                    lat = t.getDouble("lat"),
                    lon = t.getDouble("lon"),
                    bearing = t.getInt("bearing"),
                    widthM = t.getDouble("widthM"),
                    distanceM = t.optDouble("distanceM").takeIf { !it.isNaN() },
                    createdBy = t.optString("createdBy").takeIf { it.isNotEmpty() }
                )
            }
            return NearbyTracksResponse(tracks)
        }
    }

    @Throws(Exception::class)
    fun recordTrack(http: OkHttpClient, token: String, req: RecordTrackRequest): CreateTrackResponse {
        // Each point is sent as a compact positional row [tsMs, lat, lon], so the order of the
        // three puts is the wire format; for example, (1000, 52.1, 21.0) becomes [1000,52.1,21.0].
        val traceArray = JSONArray()
        for (pt in req.trace) {
            val row = JSONArray()
            row.put(pt.tsMs); row.put(pt.lat); row.put(pt.lon)
            traceArray.put(row)
        }
        val json = JSONObject().apply {
            put("name", req.name)
            put("lat", req.lat)
            put("lon", req.lon)
            put("widthM", req.widthM)
            put("trace", traceArray)
            // Null optional fields are left out of the body rather than sent as JSON null.
            req.bestLapStart?.let { put("bestLapStart", it) }
            req.bestLapEnd?.let { put("bestLapEnd", it) }
            req.replaceTrackId?.let { put("replaceTrackId", it) }
        }
        val body = json.toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("$API_BASE/tracks")
            .post(body)
            .addHeader("Authorization", token)
            .build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw Exception("recordTrack failed: ${response.code} ${response.body?.string()}")
            }
            val resp = JSONObject(response.body!!.string())
            return CreateTrackResponse(resp.getString("trackId"))
        }
    }


    fun updateTrack(
        http: OkHttpClient,
        token: String,
        trackId: String,
        req: CreateTrackRequest
    ) {
        val json = JSONObject().apply {
            put("name", req.name)
            put("lat", req.lat)
            put("lon", req.lon)
            put("bearing", req.bearing)
            put("widthM", req.widthM)
        }

        val body = json.toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("$API_BASE/tracks/$trackId")
            .put(body)
            .addHeader("Authorization", token)
            .build()


        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw Exception("updateTrack failed: ${response.code} ${response.body?.string()}")
            }
        }
    }

    /**
     * Uses the same PUT /tracks/{id} endpoint as updateTrack, but the body carries only the gate
     * geometry and no name.
     */
    fun editGate(
        http: OkHttpClient,
        token: String,
        trackId: String,
        lat: Double,
        lon: Double,
        bearing: Int,
        widthM: Double
    ) {
        val json = JSONObject().apply {
            put("lat", lat)
            put("lon", lon)
            put("bearing", bearing)
            put("widthM", widthM)
        }
        val body = json.toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("$API_BASE/tracks/$trackId")
            .put(body)
            .addHeader("Authorization", token)
            .build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw Exception("editGate failed: ${response.code} ${response.body?.string()}")
            }
        }
    }

    /**
     * Sends no body; success is judged only by the status code.
     */
    fun deleteTrack(http: OkHttpClient, token: String, trackId: String) {
        val request = Request.Builder()
            .url("$API_BASE/tracks/$trackId")
            .delete()
            .addHeader("Authorization", token)
            .build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw Exception("deleteTrack failed: ${response.code} ${response.body?.string()}")
            }
        }
    }

    /**
     * Another PUT to /tracks/{id}, this time with only lat and lon in the body.
     */
    fun moveGate(http: OkHttpClient, token: String, trackId: String, lat: Double, lon: Double) {
        val json = JSONObject().apply {
            put("lat", lat)
            put("lon", lon)
        }
        val body = json.toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("$API_BASE/tracks/$trackId")
            .put(body)
            .addHeader("Authorization", token)
            .build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw Exception("moveGate failed: ${response.code} ${response.body?.string()}")
            }
        }
    }}
