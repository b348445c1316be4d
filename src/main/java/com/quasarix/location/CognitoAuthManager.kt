package com.quasarix.location

import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Handles email OTP authentication using Cognito Custom Auth.
 *
 * Flow — Custom Auth (all HTTP done directly, no Amplify SDK):
 *   1. initiateAuth(email)       → Cognito InitiateAuth    → session token
 *   2. respondToChallenge(...)   → Cognito RespondToAuthChallenge → IdToken JWT
 *
 * Stores in AES-256 encrypted SharedPreferences:
 *   • IdToken  — refreshed automatically when expiring
 *   • RefreshToken
 *   • email    — signed-in address
 *   • userId   — 'sub' claim decoded from JWT
 */
class CognitoAuthManager(private val context: Context) {

    companion object {
        const val COGNITO_REGION   = "eu-north-1"
        const val USER_POOL_ID     = "YOUR_USER_POOL_ID"
        const val APP_CLIENT_ID    = "YOUR_APP_CLIENT_ID"
        private const val PREFS_FILE       = "cognito_prefs"
        private const val KEY_ID_TOKEN     = "id_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_EMAIL        = "email"
        private const val KEY_USER_ID      = "user_id"
        private const val KEY_DEVICE_UUID  = "device_uuid"
        private const val TAG              = "CognitoAuthManager"
    }

    private val prefs by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            context, PREFS_FILE, masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    // ─── Public state ─────────────────────────────────────────────────────────

    val isSignedIn: Boolean get() = prefs.getString(KEY_ID_TOKEN, null) != null
    val email: String?      get() = prefs.getString(KEY_EMAIL, null)
    val userId: String      get() = prefs.getString(KEY_USER_ID, null) ?: anonymousUserId()
    val idToken: String?    get() = prefs.getString(KEY_ID_TOKEN, null)

    /**
     * Returns a fresh IdToken, refreshing it via Cognito REFRESH_TOKEN_AUTH
     * if the stored token has expired or expires within 60 seconds.
     * A token whose exp claim cannot be decoded is returned as is.
     */
    suspend fun freshIdToken(): String? = withContext(Dispatchers.IO) {
        val token = prefs.getString(KEY_ID_TOKEN, null) ?: return@withContext null

        // Decode the exp claim from the cached JWT
        val exp = runCatching {
            val payload = token.split(".")[1]
            val padded  = payload + "=".repeat((4 - payload.length % 4) % 4)
            val decoded = JSONObject(
                String(Base64.decode(padded, Base64.URL_SAFE))
            )
            decoded.getLong("exp")
        }.getOrNull()

        val nowSecs = System.currentTimeMillis() / 1000
        if (exp == null || nowSecs < exp - 60) return@withContext token  // still valid

        Log.i(TAG, "idToken expiring, refreshing…")
        val refreshToken = prefs.getString(KEY_REFRESH_TOKEN, null)
            ?: return@withContext null

        runCatching {
            val body = JSONObject().apply {
                put("AuthFlow",       "REFRESH_TOKEN_AUTH")
                put("ClientId",       APP_CLIENT_ID)
                put("AuthParameters", JSONObject().apply {
                    put("REFRESH_TOKEN", refreshToken)
                })
            }.toString()

            val json     = cognitoPost("InitiateAuth", body)
            val newToken = json.getJSONObject("AuthenticationResult").getString("IdToken")
            prefs.edit().putString(KEY_ID_TOKEN, newToken).apply()
            Log.i(TAG, "Token refreshed successfully")
            newToken
        }.getOrElse {
            Log.e(TAG, "Token refresh failed: ${it.message}")
            null
        }
    }

    // ─── Auth steps ───────────────────────────────────────────────────────────

    /** Step 1: Start CUSTOM_AUTH flow for [userEmail] and return the session.
     *  Creates the Cognito account automatically if it doesn't exist yet. */
    suspend fun initiateAuth(userEmail: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            ensureUserExists(userEmail)

            val body = JSONObject().apply {
                put("AuthFlow",       "CUSTOM_AUTH")
                put("ClientId",       APP_CLIENT_ID)
                put("AuthParameters", JSONObject().apply { put("USERNAME", userEmail) })
                put("ClientMetadata", JSONObject().apply { put("email", userEmail) })
            }.toString()

            val json = cognitoPost("InitiateAuth", body)
            Result.success(json.getString("Session"))
        } catch (e: Exception) {
            Log.e(TAG, "initiateAuth failed: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Ensures the Cognito account exists for [userEmail], creating it via SignUp if not.
     * An "already exists" error is treated as success. Sign-in is by email code alone, so the
     * account's password is a random one that nobody knows.
     */
    private fun ensureUserExists(userEmail: String) {
        try {
            val signUpBody = JSONObject().apply {
                put("ClientId",       APP_CLIENT_ID)
                put("Username",       userEmail)
                put("Password",       "Aa1!" + UUID.randomUUID())
                put("UserAttributes", JSONArray().apply {
                    put(JSONObject().apply { put("Name", "email"); put("Value", userEmail) })
                })
            }.toString()
            cognitoPost("SignUp", signUpBody)
            Log.i(TAG, "SignUp: new account created for $userEmail")
        } catch (e: Exception) {
            if (e.message?.contains("UsernameExistsException") == true ||
                e.message?.contains("already been registered") == true) {
                Log.d(TAG, "ensureUserExists: $userEmail already exists")
            } else {
                throw e
            }
        }
    }

    /** Step 2: Respond to the challenge with the OTP code received by email. */
    suspend fun respondToChallenge(
        userEmail: String, session: String, otp: String
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply {
                put("ChallengeName",      "CUSTOM_CHALLENGE")
                put("ClientId",           APP_CLIENT_ID)
                put("Session",            session)
                put("ChallengeResponses", JSONObject().apply {
                    put("USERNAME", userEmail)
                    put("ANSWER",   otp)
                })
            }.toString()

            val response = cognitoPost("RespondToAuthChallenge", body)
            val authResult = response.getJSONObject("AuthenticationResult")
            val idToken      = authResult.getString("IdToken")
            val refreshToken = authResult.getString("RefreshToken")

            val sub = decodeSubFromIdToken(idToken) ?: userEmail
            prefs.edit()
                .putString(KEY_ID_TOKEN,      idToken)
                .putString(KEY_REFRESH_TOKEN, refreshToken)
                .putString(KEY_EMAIL,         userEmail)
                .putString(KEY_USER_ID,       sub)
                .apply()

            Log.i(TAG, "Signed in as $userEmail (sub=$sub)")
            Result.success(sub)
        } catch (e: Exception) {
            Log.e(TAG, "respondToChallenge failed: ${e.message}")
            Result.failure(e)
        }
    }

    fun signOut() {
        prefs.edit()
            .remove(KEY_ID_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_EMAIL)
            .remove(KEY_USER_ID)
            .apply()
        Log.i(TAG, "Signed out")
    }

    // ─── Private helpers ──────────────────────────────────────────────────────

    private val http = OkHttpClient()

    // Derived from COGNITO_REGION.
    private val cognitoEndpoint = "https://cognito-idp.$COGNITO_REGION.amazonaws.com/"

    /** Calls the Cognito IDP JSON API and returns the parsed response body. */
    private fun cognitoPost(action: String, bodyJson: String): JSONObject {
        val request = Request.Builder()
            .url(cognitoEndpoint)
            .post(bodyJson.toRequestBody("application/x-amz-json-1.1".toMediaType()))
            .header("X-Amz-Target", "AWSCognitoIdentityProviderService.$action")
            .build()

        val response = http.newCall(request).execute()
        val raw = response.body?.string() ?: throw Exception("Empty response")
        if (!response.isSuccessful) {
            val errJson = runCatching { JSONObject(raw) }.getOrNull()
            val type    = errJson?.optString("__type", "") ?: ""
            val msg     = errJson?.optString("message", raw) ?: raw
            throw Exception("Cognito $action failed (${response.code}): [$type] $msg")
        }
        return JSONObject(raw)
    }

    /** Decodes the 'sub' claim from the middle part of a JWT without verifying
     *  the signature. */
    private fun decodeSubFromIdToken(idToken: String): String? = runCatching {
        val payloadB64 = idToken.split(".")[1]
        val padded     = payloadB64 + "=".repeat((4 - payloadB64.length % 4) % 4)
        val json       = String(Base64.decode(padded, Base64.URL_SAFE))
        JSONObject(json).getString("sub")
    }.getOrNull()

    /** Persists a device-local UUID used as the user id before sign-in. */
    private fun anonymousUserId(): String {
        var id = prefs.getString(KEY_DEVICE_UUID, null)
        if (id == null) {
            id = "anon-${UUID.randomUUID()}"
            prefs.edit().putString(KEY_DEVICE_UUID, id).apply()
        }
        return id
    }
}
