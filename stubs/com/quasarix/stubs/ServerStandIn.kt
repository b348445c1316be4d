// Stand-in for the app's servers (tracks, rides, location, updates, location WebSocket) and its email sign-in service, for running under Robolectric; not part of the app.
package com.quasarix.stubs

import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.zip.GZIPInputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import org.msgpack.core.MessagePack

/**
 * One local HTTPS server answering for every host the app calls, by `Host` header and path.
 *
 * The app's URLs stay as they are: [start] makes the JVM send `https://` (and `wss://`) traffic
 * through this server as an HTTP proxy (`https.proxyHost`/`https.proxyPort`, which OkHttp's
 * default proxy selector follows), accepts each CONNECT tunnel, and serves TLS with a certificate
 * for [HOSTS] signed by its own CA, which it makes the JVM trust (`javax.net.ssl.trustStore`).
 *
 * Hosts and paths (bodies as the app's callers send and read them):
 * - `api.tracks.example`: `POST /tracks` (create with `bearing`, or record with `trace`, which
 *   derives the bearing from the trace; `replaceTrackId` replaces a track of the caller),
 *   `GET /tracks/nearby?lat&lon&radiusM` (no token; haversine distance, with `distanceM` and
 *   `createdBy`), `PUT /tracks/{id}` (update, edit gate and move gate: the fields sent replace the
 *   stored ones), `DELETE /tracks/{id}`. Changes need a token of [start]'s sign-in service (401
 *   otherwise) and, for an existing track, its creator (403 otherwise).
 * - `api.rides.example` and `upload-api.example`: `POST /rides/upload-url` → `uploadUrl` on
 *   `rides-bucket.example` (the presigned PUT, whose body is stored) and `s3Key`.
 * - `rides-api.example`: `GET /rides/{id}/report` (the caller's uploaded ride, else 404) →
 *   `llmFeedback` (a Markdown summary of the ride's records), `trackUrl` (GeoJSON of its GPS
 *   records, served by `rides-bucket.example`) and `lap_<trackId>` = `{trackName, lapCount,
 *   bestMs}` for each stored track whose gate its GPS records cross; `DELETE /rides/{id}`.
 * - `location-api.example`: `POST /location` stores the group's last position of the nickname and
 *   answers `{"ntfyTopic": topicFor(group)}`.
 * - `*.appsync-realtime-api.eu-north-1.amazonaws.com` `/event/realtime`: WebSocket; each
 *   `{"type":"location_b64","data":…}` frame is decoded and kept in [socketPositions]. (The app's
 *   host label `APPSYNC_API_ID` has a `_`, which `java.net.URI` refuses as a host name, so OkHttp
 *   skips the proxy for it: `stubs/hosts` resolves it to this machine, where a relay on port 443
 *   hands it on to this server.)
 * - `tracker.example`: `version.json` from [announcedVersion], the APK, and a plain page for any
 *   other path (tracking.html, coach.html, the ride map).
 * - `cognito-idp.eu-north-1.amazonaws.com`: SignUp, InitiateAuth (CUSTOM_AUTH issues a 6-digit
 *   code: [lastCode]; REFRESH_TOKEN_AUTH), RespondToAuthChallenge. A wrong code answers
 *   `NotAuthorizedException` and ends the session, as the real service's one-use sessions do, so
 *   the next try needs a new code. Id tokens are HS256 JWTs with `sub`, `email`, `exp`.
 *
 * The state lives for the JVM (per Robolectric sandbox) until [reset]; tests may share one server.
 */
object ServerStandIn {

    /** Every host name the server certificate covers. */
    val HOSTS = listOf(
        "api.tracks.example", "api.rides.example", "upload-api.example", "rides-api.example",
        "rides-bucket.example", "location-api.example", "tracker.example",
        "cognito-idp.eu-north-1.amazonaws.com",
        "*.appsync-realtime-api.eu-north-1.amazonaws.com"
    )

    /** A stored track; [trace] is empty for a track created from a placed gate. */
    data class Track(
        val trackId: String,
        val name: String,
        val lat: Double,
        val lon: Double,
        val bearing: Int,
        val widthM: Double,
        val createdBy: String,
        val trace: List<TracePt> = emptyList()
    )

    data class TracePt(val tsMs: Long, val lat: Double, val lon: Double)

    /** A position as received from a client (over the location API or the WebSocket). */
    data class Position(
        val group: String,
        val nickname: String,
        val lat: Double,
        val lon: Double,
        val bearing: Double,
        val speed: Double,
        val timestampMs: Long
    )

    /** What `version.json` announces. */
    data class Version(val versionCode: Int, val versionName: String, val apkUrl: String)

    /** The app's own version (`MainActivity.checkForUpdate`), so by default no update. */
    val CURRENT_VERSION = Version(167, "1.6.7", "https://tracker.example/app-1.6.7.apk")

    /** The version `tracker.example/version.json` announces. */
    @Volatile var announcedVersion = CURRENT_VERSION

    /** Lifetime of the id tokens issued from now on; under 60 s makes the app refresh at once. */
    @Volatile var idTokenLifetimeS = 3600L

    /** When true, the presigned PUT answers 503 and stores nothing. */
    @Volatile var failUploads = false

    private var server: MockWebServer? = null
    private var relay: java.net.ServerSocket? = null
    private val random = SecureRandom()
    private val jwtKey = ByteArray(32).also { random.nextBytes(it) }

    private val users = mutableMapOf<String, String>()              // email → sub
    private val codes = mutableMapOf<String, String>()              // email → last code
    private val sessions = mutableMapOf<String, Pair<String, String>>() // session → (email, code)
    private val refreshTokens = mutableMapOf<String, String>()      // refresh token → email
    private val trackStore = linkedMapOf<String, Track>()
    private val presigned = mutableMapOf<String, Triple<String, String, String>>() // key → (sub, rideId, signature)
    private val rideFiles = linkedMapOf<String, Pair<String, ByteArray>>()  // rideId → (sub, gz bytes)
    private val groupPositions = mutableMapOf<String, MutableMap<String, Position>>()
    private val socketLog = mutableListOf<Position>()
    private val relayed = mutableListOf<java.net.Socket>()           // the WebSocket clients' connections
    private val passwords = mutableMapOf<String, String>()          // email → sign-up password

    // ─── Lifecycle ────────────────────────────────────────────────────────────

    /**
     * Starts the server and points the JVM at it; does nothing when it already runs. Call it before
     * the app builds its `OkHttpClient`s (each takes the JVM's trust store when built), e.g. in
     * the test's `@Before` before launching a screen.
     */
    @JvmStatic
    @Synchronized
    fun start() {
        if (server != null) return
        val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("Server stand-in CA").build()
        val cert = HeldCertificate.Builder().commonName("Server stand-in")
            .apply { HOSTS.forEach { addSubjectAlternativeName(it) } }
            .signedBy(ca).build()
        val certificates = HandshakeCertificates.Builder().heldCertificate(cert, ca.certificate).build()

        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        trust.setCertificateEntry("server-stand-in-ca", ca.certificate)
        val trustFile = File.createTempFile("server-stand-in-ca", ".p12").apply { deleteOnExit() }
        trustFile.outputStream().use { trust.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", trustFile.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")

        val s = MockWebServer()
        s.protocols = listOf(Protocol.HTTP_1_1)
        s.useHttps(certificates.sslSocketFactory(), true)
        s.dispatcher = Routes
        s.start()
        System.setProperty("https.proxyHost", s.hostName)
        System.setProperty("https.proxyPort", s.port.toString())
        server = s
        relayPort443(s)
        println("ServerStandIn: serving ${HOSTS.joinToString()} through proxy ${s.hostName}:${s.port}")
    }

    /**
     * The WebSocket host's label `APPSYNC_API_ID` has a `_`, which `java.net.URI` refuses as a host
     * name, so OkHttp skips the proxy for it and connects to the name itself. The JVM setting
     * `jdk.net.hosts.file` (see `stubs/hosts`, given by the pom) resolves that name to this
     * machine; this relay takes its connections on port 443 and hands each into a tunnel of [s].
     */
    private fun relayPort443(s: MockWebServer) {
        val listener = runCatching {
            java.net.ServerSocket(443, 50, java.net.InetAddress.getByName("127.0.0.1"))
        }.getOrElse { println("ServerStandIn: no relay on port 443 (${it.message})"); return }
        relay = listener
        thread(isDaemon = true, name = "stand-in-443") {
            while (!listener.isClosed) {
                val client = runCatching { listener.accept() }.getOrNull() ?: break
                synchronized(ServerStandIn) { relayed += client }
                val upstream = java.net.Socket(s.hostName, s.port)
                upstream.getOutputStream().write("CONNECT relay:443 HTTP/1.1\r\n\r\n".toByteArray())
                val input = upstream.getInputStream()
                var tail = 0
                while (tail != 0x0d0a0d0a) tail = (tail shl 8) or input.read()
                thread(isDaemon = true) { runCatching { input.copyTo(client.getOutputStream()) }; client.close() }
                thread(isDaemon = true) { runCatching { client.getInputStream().copyTo(upstream.getOutputStream()) }; upstream.close() }
            }
        }
    }

    /** Stops the server and drops the JVM settings [start] made. */
    @JvmStatic
    @Synchronized
    fun shutdown() {
        server?.shutdown()
        server = null
        relay?.close()
        relay = null
        for (p in listOf("https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore",
                "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")) {
            System.clearProperty(p)
        }
    }

    /** Forgets users, codes, tracks, rides and positions, and restores the settings. */
    @JvmStatic
    @Synchronized
    fun reset() {
        users.clear(); codes.clear(); sessions.clear(); refreshTokens.clear(); passwords.clear()
        trackStore.clear(); presigned.clear(); rideFiles.clear()
        groupPositions.clear(); socketLog.clear()
        announcedVersion = CURRENT_VERSION
        idTokenLifetimeS = 3600L
        failUploads = false
    }

    // ─── State for tests ──────────────────────────────────────────────────────

    /** The last sign-in code sent to [email], or null. */
    @Synchronized fun lastCode(email: String): String? = codes[email]

    /** The password [email] signed up with, or null. */
    @Synchronized fun signUpPassword(email: String): String? = passwords[email]

    /** Ends every open location WebSocket at once, as a dropped network does (no close frame). */
    @Synchronized fun dropSockets() {
        relayed.forEach { runCatching { it.close() } }
        relayed.clear()
    }

    /** The user id (`sub`) of a signed-up [email], or null. */
    @Synchronized fun userId(email: String): String? = users[email]

    /** The stored tracks, oldest first. */
    val tracks: List<Track> @Synchronized get() = trackStore.values.toList()

    /** The ids of the rides uploaded and not deleted. */
    val uploadedRideIds: Set<String> @Synchronized get() = rideFiles.keys.toSet()

    /** The gzipped file uploaded for [rideId], or null. */
    @Synchronized fun uploadedRide(rideId: String): ByteArray? = rideFiles[rideId]?.second

    /** The last position of each nickname of [group] posted to the location API. */
    @Synchronized fun lastPositions(group: String): Map<String, Position> =
        groupPositions[group]?.toMap() ?: emptyMap()

    /** Every position received over the location WebSocket, in order. */
    val socketPositions: List<Position> @Synchronized get() = socketLog.toList()

    /** The push topic of [group], as the location API names it. */
    fun topicFor(group: String): String =
        "grp-" + MessageDigest.getInstance("SHA-256").digest(group.toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }

    // ─── Routing ──────────────────────────────────────────────────────────────

    private object Routes : Dispatcher() {
        /** Every new connection starts with a CONNECT, then TLS. */
        override fun peek() = MockResponse().apply { socketPolicy = SocketPolicy.UPGRADE_TO_SSL_AT_END }

        override fun dispatch(request: RecordedRequest): MockResponse {
            if (request.method == "CONNECT") return MockResponse()
            val host = request.getHeader("Host")?.substringBefore(':')?.lowercase() ?: ""
            return try {
                synchronized(ServerStandIn) { route(host, request) }
            } catch (e: Exception) {
                println("ServerStandIn: ${request.method} $host${request.path} failed: $e")
                json(500, JSONObject().put("message", e.toString()))
            }
        }
    }

    private fun route(host: String, r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val path = url.encodedPath
        val method = r.method!!
        return when {
            host == "cognito-idp.eu-north-1.amazonaws.com" ->
                cognito(r.getHeader("X-Amz-Target")?.substringAfter('.') ?: "", JSONObject(r.body.readUtf8()))
            host == "api.tracks.example" -> tracksApi(method, path, r)
            (host == "api.rides.example" || host == "upload-api.example") &&
                method == "POST" && path == "/rides/upload-url" -> uploadUrl(r)
            host == "rides-bucket.example" && method == "PUT" -> putObject(path.removePrefix("/"), url.queryParameter("X-Amz-Signature"), r)
            host == "rides-bucket.example" && method == "GET" && path.startsWith("/tracks/") ->
                rideTrack(path.removePrefix("/tracks/").removeSuffix(".geojson"))
            host == "rides-api.example" -> ridesApi(method, path, r)
            host == "location-api.example" && method == "POST" && path == "/location" -> location(JSONObject(r.body.readUtf8()))
            host.endsWith(".appsync-realtime-api.eu-north-1.amazonaws.com") && path == "/event/realtime" ->
                MockResponse().withWebSocketUpgrade(SocketListener(r.getHeader("X-Group") ?: "", r.getHeader("X-Nickname") ?: ""))
            host == "tracker.example" && path == "/version.json" -> announcedVersion.let {
                json(200, JSONObject().put("versionCode", it.versionCode).put("versionName", it.versionName).put("apkUrl", it.apkUrl))
            }
            host == "tracker.example" && path.endsWith(".apk") -> MockResponse()
                .setHeader("Content-Type", "application/vnd.android.package-archive").setBody("stand-in APK")
            host == "tracker.example" -> MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<!DOCTYPE html><html><head><title>Map</title></head><body>Map page stand-in: $path</body></html>")
            else -> json(404, JSONObject().put("message", "no route for $method $host$path"))
        }
    }

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(code: Int, message: String) = json(code, JSONObject().put("message", message))

    // ─── Sign-in ──────────────────────────────────────────────────────────────

    private fun cognitoError(type: String, message: String) = MockResponse().setResponseCode(400)
        .setHeader("Content-Type", "application/x-amz-json-1.1")
        .setBody(JSONObject().put("__type", type).put("message", message).toString())

    private fun cognito(action: String, body: JSONObject): MockResponse = when (action) {
        "SignUp" -> {
            val email = body.getString("Username")
            if (users.containsKey(email)) {
                cognitoError("UsernameExistsException", "User already exists")
            } else {
                users[email] = UUID.randomUUID().toString()
                passwords[email] = body.getString("Password")
                json(200, JSONObject().put("UserConfirmed", true).put("UserSub", users[email]))
            }
        }
        "InitiateAuth" -> {
            val params = body.getJSONObject("AuthParameters")
            when (body.getString("AuthFlow")) {
                "CUSTOM_AUTH" -> {
                    val email = params.getString("USERNAME")
                    if (!users.containsKey(email)) {
                        cognitoError("UserNotFoundException", "User does not exist.")
                    } else {
                        val code = "%06d".format(random.nextInt(1_000_000))
                        val session = UUID.randomUUID().toString()
                        codes[email] = code
                        sessions[session] = email to code
                        println("ServerStandIn: sign-in code for $email: $code")
                        json(200, JSONObject().put("ChallengeName", "CUSTOM_CHALLENGE").put("Session", session)
                            .put("ChallengeParameters", JSONObject().put("USERNAME", email).put("email", email)))
                    }
                }
                "REFRESH_TOKEN_AUTH" -> {
                    val email = refreshTokens[params.getString("REFRESH_TOKEN")]
                    if (email == null) cognitoError("NotAuthorizedException", "Invalid Refresh Token")
                    else json(200, JSONObject().put("ChallengeParameters", JSONObject())
                        .put("AuthenticationResult", authResult(email, null)))
                }
                else -> cognitoError("InvalidParameterException", "Unsupported AuthFlow")
            }
        }
        "RespondToAuthChallenge" -> {
            val pending = sessions.remove(body.optString("Session"))
            val answer = body.getJSONObject("ChallengeResponses").optString("ANSWER")
            when {
                pending == null -> cognitoError("NotAuthorizedException", "Invalid session for the user, session is expired.")
                answer != pending.second -> cognitoError("NotAuthorizedException", "Incorrect username or password.")
                else -> {
                    val refresh = UUID.randomUUID().toString()
                    refreshTokens[refresh] = pending.first
                    json(200, JSONObject().put("ChallengeParameters", JSONObject())
                        .put("AuthenticationResult", authResult(pending.first, refresh)))
                }
            }
        }
        else -> cognitoError("UnknownOperationException", "Unknown operation $action")
    }

    private fun authResult(email: String, refreshToken: String?) = JSONObject().apply {
        val idToken = idToken(email)
        put("IdToken", idToken)
        put("AccessToken", idToken)
        put("ExpiresIn", idTokenLifetimeS)
        put("TokenType", "Bearer")
        refreshToken?.let { put("RefreshToken", it) }
    }

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun sign(data: String) = b64(Mac.getInstance("HmacSHA256")
        .apply { init(SecretKeySpec(jwtKey, "HmacSHA256")) }.doFinal(data.toByteArray()))

    private fun idToken(email: String): String {
        val now = System.currentTimeMillis() / 1000
        val header = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64(JSONObject().put("sub", users[email]).put("email", email)
            .put("token_use", "id").put("jti", UUID.randomUUID().toString()).put("iat", now).put("exp", now + idTokenLifetimeS)
            .toString().toByteArray())
        return "$header.$payload.${sign("$header.$payload")}"
    }

    /** The `sub` of a valid, unexpired token of ours in the Authorization header, or null. */
    private fun caller(r: RecordedRequest): String? {
        val token = r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        val parts = token.split(".")
        if (parts.size != 3 || sign("${parts[0]}.${parts[1]}") != parts[2]) return null
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        if (claims.getLong("exp") <= System.currentTimeMillis() / 1000) return null
        return claims.getString("sub")
    }

    // ─── Tracks ───────────────────────────────────────────────────────────────

    private fun tracksApi(method: String, path: String, r: RecordedRequest): MockResponse {
        if (method == "GET" && path == "/tracks/nearby") {
            val url = r.requestUrl!!
            val lat = url.queryParameter("lat")?.toDoubleOrNull()
            val lon = url.queryParameter("lon")?.toDoubleOrNull()
            val radius = url.queryParameter("radiusM")?.toDoubleOrNull() ?: 5000.0
            if (lat == null || lon == null) return error(400, "lat and lon required")
            val found = JSONArray()
            trackStore.values.map { it to distanceM(lat, lon, it.lat, it.lon) }
                .filter { it.second <= radius }.sortedBy { it.second }
                .forEach { (t, d) -> found.put(trackJson(t).put("distanceM", d)) }
            return json(200, JSONObject().put("tracks", found))
        }
        val sub = caller(r) ?: return error(401, "Unauthorized")
        val id = path.removePrefix("/tracks").removePrefix("/")
        return when {
            method == "POST" && id.isEmpty() -> createTrack(sub, JSONObject(r.body.readUtf8()))
            (method == "PUT" || method == "DELETE") && id.isNotEmpty() -> {
                val track = trackStore[id] ?: return error(404, "Track not found")
                if (track.createdBy != sub) return error(403, "Only the track's creator may change it")
                if (method == "DELETE") {
                    trackStore.remove(id)
                    json(200, JSONObject().put("trackId", id).put("deleted", true))
                } else {
                    val b = JSONObject(r.body.readUtf8())
                    trackStore[id] = track.copy(
                        name = b.optString("name", track.name),
                        lat = b.optDouble("lat", track.lat),
                        lon = b.optDouble("lon", track.lon),
                        bearing = b.optInt("bearing", track.bearing),
                        widthM = b.optDouble("widthM", track.widthM)
                    )
                    json(200, trackJson(trackStore[id]!!))
                }
            }
            else -> error(404, "no route for $method $path")
        }
    }

    private fun createTrack(sub: String, b: JSONObject): MockResponse {
        val name = b.optString("name").trim()
        if (name.isEmpty() || !b.has("lat") || !b.has("lon")) return error(400, "name, lat and lon required")
        val rows = b.optJSONArray("trace") ?: JSONArray()
        val trace = (0 until rows.length()).map { i ->
            rows.getJSONArray(i).let { TracePt(it.getLong(0), it.getDouble(1), it.getDouble(2)) }
        }
        val lat = b.getDouble("lat")
        val lon = b.getDouble("lon")
        val bearing = if (b.has("bearing")) b.getInt("bearing") else traceBearing(trace, lat, lon)
        if (bearing !in 0..359) return error(400, "bearing must be 0-359")
        val replace = b.optString("replaceTrackId").takeIf { it.isNotEmpty() }
        if (replace != null) {
            val old = trackStore[replace] ?: return error(404, "Track not found")
            if (old.createdBy != sub) return error(403, "Only the track's creator may rerecord it")
        }
        val id = replace ?: "trk-" + UUID.randomUUID().toString().take(8)
        trackStore[id] = Track(id, name, lat, lon, bearing, b.optDouble("widthM", 10.0), sub, trace)
        return json(200, JSONObject().put("trackId", id))
    }

    private fun trackJson(t: Track) = JSONObject().put("trackId", t.trackId).put("name", t.name)
        .put("lat", t.lat).put("lon", t.lon).put("bearing", t.bearing).put("widthM", t.widthM)
        .put("createdBy", t.createdBy)

    /** The direction of travel through the trace point nearest the gate, 0 without a trace. */
    private fun traceBearing(trace: List<TracePt>, lat: Double, lon: Double): Int {
        if (trace.size < 2) return 0
        val i = trace.indices.minByOrNull { distanceM(lat, lon, trace[it].lat, trace[it].lon) }!!
        val a = trace[max(i - 1, 0)]
        val b = trace[min(i + 1, trace.size - 1)]
        val y = sin(Math.toRadians(b.lon - a.lon)) * cos(Math.toRadians(b.lat))
        val x = cos(Math.toRadians(a.lat)) * sin(Math.toRadians(b.lat)) -
            sin(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * cos(Math.toRadians(b.lon - a.lon))
        return ((Math.toDegrees(atan2(y, x)) + 360.0) % 360.0).roundToInt() % 360
    }

    private fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6_371_000.0 * atan2(sqrt(a), sqrt(1 - a))
    }

    // ─── Rides ────────────────────────────────────────────────────────────────

    private fun uploadUrl(r: RecordedRequest): MockResponse {
        val sub = caller(r) ?: return error(401, "Unauthorized")
        val rideId = JSONObject(r.body.readUtf8()).optString("rideId")
        if (rideId.isEmpty()) return error(400, "rideId required")
        val key = "rides/$sub/$rideId.msgpack.gz"
        val signature = UUID.randomUUID().toString().replace("-", "")
        presigned[key] = Triple(sub, rideId, signature)
        return json(200, JSONObject().put("s3Key", key)
            .put("uploadUrl", "https://rides-bucket.example/$key?X-Amz-Expires=900&X-Amz-Signature=$signature"))
    }

    private fun putObject(key: String, signature: String?, r: RecordedRequest): MockResponse {
        val grant = presigned[key]
        if (grant == null || grant.third != signature) return MockResponse().setResponseCode(403)
        if (failUploads) return MockResponse().setResponseCode(503)
        rideFiles[grant.second] = grant.first to r.body.readByteArray()
        return MockResponse().setResponseCode(200)
    }

    private fun ridesApi(method: String, path: String, r: RecordedRequest): MockResponse {
        val sub = caller(r) ?: return error(401, "Unauthorized")
        val parts = path.removePrefix("/rides/").split("/")
        val ride = rideFiles[parts[0]]?.takeIf { it.first == sub } ?: return error(404, "Ride not found")
        return when {
            method == "GET" && parts.getOrNull(1) == "report" -> json(200, report(parts[0], ride.second))
            method == "DELETE" && parts.size == 1 -> {
                rideFiles.remove(parts[0])
                json(200, JSONObject().put("rideId", parts[0]).put("deleted", true))
            }
            else -> error(404, "no route for $method $path")
        }
    }

    /** The records of a ride file: gzipped MessagePack arrays `[type, wall_ms, field…]`. */
    private fun records(gz: ByteArray): List<List<Any>> {
        val out = mutableListOf<List<Any>>()
        MessagePack.newDefaultUnpacker(GZIPInputStream(gz.inputStream())).use { u ->
            while (u.hasNext()) {
                val row = u.unpackValue().asArrayValue().list()
                out += row.mapIndexed { i, v -> if (i == 0) v.asStringValue().asString() else v.asNumberValue().toDouble() }
            }
        }
        return out
    }

    private fun gps(rows: List<List<Any>>) = rows.filter { it[0] == "g" }
        .map { TracePt((it[1] as Double).toLong(), it[2] as Double, it[3] as Double) }

    private fun report(rideId: String, gz: ByteArray): JSONObject {
        val rows = records(gz)
        val times = rows.map { (it[1] as Double).toLong() }
        val durationS = if (times.isEmpty()) 0 else (times.max() - times.min()) / 1000
        val counts = rows.groupingBy { it[0] as String }.eachCount().toSortedMap()
        val maxSpeed = rows.filter { it[0] == "s" }.maxOfOrNull { it[2] as Double }
        val points = gps(rows)
        val out = JSONObject().put("rideId", rideId)
        val md = StringBuilder("### Ride summary\n\n")
        md.append("- Duration: %d:%02d\n".format(durationS / 60, durationS % 60))
        md.append("- Records: ${rows.size} (${counts.entries.joinToString { "${it.key}: ${it.value}" }})\n")
        maxSpeed?.let { md.append("- Max speed: %.1f km/h\n".format(it)) }
        for (t in trackStore.values) {
            val crossings = gateCrossings(t, points)
            if (crossings.isEmpty()) continue
            val laps = crossings.zipWithNext { a, b -> b - a }
            val lap = JSONObject().put("trackName", t.name).put("lapCount", laps.size)
            laps.minOrNull()?.let { best ->
                lap.put("bestMs", best)
                md.append("- ${t.name}: ${laps.size} lap(s), best %d:%02d.%03d\n".format(best / 60000, best / 1000 % 60, best % 1000))
            }
            out.put("lap_${t.trackId}", lap)
        }
        if (points.isNotEmpty()) out.put("trackUrl", "https://rides-bucket.example/tracks/$rideId.geojson")
        return out.put("llmFeedback", md.toString())
    }

    /**
     * Times (ms) at which consecutive GPS points cross the track's gate: a segment [Track.widthM]
     * long, centred on the gate, perpendicular to its bearing (flat-earth metres around the gate).
     */
    private fun gateCrossings(t: Track, points: List<TracePt>): List<Long> {
        fun xy(p: TracePt) = Pair(
            Math.toRadians(p.lon - t.lon) * cos(Math.toRadians(t.lat)) * 6_371_000.0,
            Math.toRadians(p.lat - t.lat) * 6_371_000.0
        )
        val across = Math.toRadians(t.bearing + 90.0)
        val gx = sin(across) * t.widthM / 2
        val gy = cos(across) * t.widthM / 2
        val out = mutableListOf<Long>()
        for ((p, q) in points.zipWithNext()) {
            val (px, py) = xy(p)
            val (qx, qy) = xy(q)
            val dx = qx - px; val dy = qy - py
            val denom = dx * (2 * gy) - dy * (2 * gx)
            if (denom == 0.0) continue
            // Solve P + s·(Q−P) = −G + u·2G for s, u in [0, 1].
            val s = ((-gx - px) * (2 * gy) - (-gy - py) * (2 * gx)) / denom
            val u = ((-gx - px) * dy - (-gy - py) * dx) / denom
            if (s in 0.0..1.0 && u in 0.0..1.0) out += p.tsMs + (s * (q.tsMs - p.tsMs)).toLong()
        }
        return out
    }

    private fun rideTrack(rideId: String): MockResponse {
        val ride = rideFiles[rideId] ?: return error(404, "Ride not found")
        val coords = JSONArray()
        gps(records(ride.second)).forEach { coords.put(JSONArray().put(it.lon).put(it.lat)) }
        return MockResponse().setHeader("Content-Type", "application/geo+json").setHeader("Access-Control-Allow-Origin", "*")
            .setBody(JSONObject().put("type", "Feature").put("properties", JSONObject().put("rideId", rideId))
                .put("geometry", JSONObject().put("type", "LineString").put("coordinates", coords)).toString())
    }

    // ─── Location ─────────────────────────────────────────────────────────────

    private fun location(b: JSONObject): MockResponse {
        val group = b.optString("groupCode")
        if (group.isEmpty()) return error(400, "groupCode required")
        val p = Position(group, b.optString("nickname"), b.getDouble("lat"), b.getDouble("lon"),
            b.optDouble("bearing", 0.0), b.optDouble("speed", 0.0), b.optLong("timestamp"))
        groupPositions.getOrPut(group) { mutableMapOf() }[p.nickname] = p
        return json(200, JSONObject().put("ntfyTopic", topicFor(group)))
    }

    /** One client's location WebSocket, named by its upgrade request's X-Group / X-Nickname. */
    private class SocketListener(val group: String, val nickname: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            println("ServerStandIn: location WebSocket open for $group/$nickname")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val bytes = Base64.getDecoder().decode(JSONObject(text).getString("data"))
            val fields = mutableMapOf<String, Double>()
            MessagePack.newDefaultUnpacker(bytes).use { u ->
                repeat(u.unpackMapHeader()) {
                    val key = u.unpackString()
                    val v = u.unpackValue()
                    if (v.isNumberValue) fields[key] = v.asNumberValue().toDouble()
                }
            }
            synchronized(ServerStandIn) {
                socketLog += Position(group, nickname, fields["lat"] ?: 0.0, fields["lng"] ?: 0.0,
                    fields["bearing"] ?: 0.0, 0.0, (fields["ts"] ?: 0.0).toLong())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }
    }
}
