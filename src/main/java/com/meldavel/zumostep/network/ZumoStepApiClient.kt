/*
 * Wraps a small set of JSON-over-HTTP endpoints. Each call runs on the IO dispatcher, opens its
 * own connection and sets the shared timeouts. Writing calls then send a JSON body, and every call
 * reads the status code and passes the body through readStream. A 2xx body is parsed into a
 * response type; any other status becomes an ApiResult.Error carrying the status and the text from
 * parseErrorMessage. The client keeps no mutable state, and BASE_URL is re-read on each call, so
 * changing the system property affects later requests. The token returned by register is what the
 * token-taking calls expect.
 */
package com.meldavel.zumostep.network

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// ── Client ───────────────────────────────────────────────────────────────────

/**
 * Thin wrapper around the step API's public endpoints.
 *
 * All calls are main-safe (dispatched to [Dispatchers.IO] internally) and
 * return [ApiResult] instead of throwing, so callers never need a try/catch.
 *
 * Uses [HttpURLConnection] — no third-party HTTP library required.
 */
class ZumoStepApiClient {

    /**
     * Holds the endpoint base and the timeouts used by every call.
     */
    companion object {
        /**
         * This ends with a slash because each endpoint name is appended directly to it. The
         * system property zumostep.api.url points it at another server.
         */
        private val BASE_URL: String
            get() = System.getProperty("zumostep.api.url") ?: "https://step-api.example/api/v1/"
        /**
         * Milliseconds allowed to establish the connection, as HttpURLConnection expects.
         */
        private const val CONNECT_TIMEOUT = 10_000
        /**
         * Milliseconds allowed to wait for response data once connected.
         */
        private const val READ_TIMEOUT    = 15_000
    }

    // ── POST register.php ────────────────────────────────────────────────────

    /**
     * Register a user identity on the server.
     * On success: returns [RegisterResponse] with a non-empty user id and
     *             API token.
     */
    suspend fun register(): ApiResult<RegisterResponse> = withContext(Dispatchers.IO) {
        try {
            val url  = URL(BASE_URL + "register.php")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = CONNECT_TIMEOUT
            conn.readTimeout    = READ_TIMEOUT
            conn.doOutput       = true
            // Reading responseCode sends the request and blocks until the status line arrives. It
            // must come before readStream, because the status decides which stream is read.
            val code = conn.responseCode
            val body = readStream(conn, code)
            if (code in 200..299) {
                val json = JSONObject(body)
                val userId   = json.optString("user_id")
                val username = json.optString("username")
                val token    = json.optString("api_token")
                // Both user id and token must be non-empty, but the username may be blank. For
                // example, {"user_id":"u1","api_token":""} returns Error with the 2xx code and
                // "Invalid response payload".
                if (userId.isNotEmpty() && token.isNotEmpty()) {
                    ApiResult.Success(RegisterResponse(userId, username, token))
                } else {
                    ApiResult.Error(code, "Invalid response payload")
                }
            } else {
                ApiResult.Error(code, body.parseErrorMessage())
            }
        } catch (e: Exception) {
            // -1 marks failures that have no usable HTTP status, such as a connection failure, a
            // timeout or a malformed URL. It also covers a 2xx body that JSONObject cannot parse.
            ApiResult.Error(-1, e.message ?: "Connection error")
        }
    }

    // ── GET profile.php ──────────────────────────────────────────────────────

    /**
     * Fetch the public profile for the authenticated [apiToken].
     */
    suspend fun getProfile(apiToken: String): ApiResult<ProfileResponse> =
        withContext(Dispatchers.IO) {
            try {
                val url  = URL(BASE_URL + "profile.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = CONNECT_TIMEOUT
                conn.readTimeout    = READ_TIMEOUT
                // The token goes into a standard Bearer Authorization header on each authenticated
                // call.
                conn.setRequestProperty("Authorization", "Bearer $apiToken")
                val code = conn.responseCode
                val body = readStream(conn, code)
                if (code in 200..299) {
                    val json = JSONObject(body)
                    // optString yields "" for missing keys, so absent fields become empty strings
                    // rather than failures. Unlike register, user_id is not checked here.
                    ApiResult.Success(
                        ProfileResponse(
                            json.optString("user_id"),
                            json.optString("username"),
                            json.optString("created_at"),
                            json.optString("app_version")
                        )
                    )
                } else {
                    ApiResult.Error(code, body.parseErrorMessage())
                }
            } catch (e: Exception) {
                ApiResult.Error(-1, e.message ?: "Connection error")
            }
        }

    // ── POST profile.php (username update) ───────────────────────────────────

    /**
     * Change the username associated with [apiToken].
     */
    suspend fun updateUsername(apiToken: String, newUsername: String): ApiResult<ProfileResponse> =
        withContext(Dispatchers.IO) {
            try {
                val url  = URL(BASE_URL + "profile.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = CONNECT_TIMEOUT
                conn.readTimeout    = READ_TIMEOUT
                conn.setRequestProperty("Authorization", "Bearer $apiToken")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput       = true

                // The request body is just {"username": newUsername}.
                val payload = JSONObject().apply { put("username", newUsername) }
                val writer = OutputStreamWriter(conn.outputStream, "UTF-8")
                writer.write(payload.toString())
                // The body has to be written and closed before responseCode is read, because
                // reading the status sends the request.
                writer.flush(); writer.close()

                val code = conn.responseCode
                val body = readStream(conn, code)
                if (code in 200..299) {
                    val json = JSONObject(body)
                    // If the server response omits username, the requested newUsername is used in
                    // its place.
                    ApiResult.Success(
                        ProfileResponse(
                            json.optString("user_id"),
                            json.optString("username", newUsername),
                            json.optString("created_at"),
                            json.optString("app_version")
                        )
                    )
                } else {
                    ApiResult.Error(code, body.parseErrorMessage())
                }
            } catch (e: Exception) {
                ApiResult.Error(-1, e.message ?: "Connection error")
            }
        }

    // ── POST sync.php ────────────────────────────────────────────────────────

    /**
     * Push step data for [days] to the server on behalf of [apiToken].
     *
     * @param apiToken   User's bearer token from [register].
     * @param appVersion App version string.
     * @param days       List of dates + step counts to send.
     */
    suspend fun syncSteps(
        apiToken: String,
        appVersion: String,
        days: List<SyncDayItem>
    ): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        try {
            val url  = URL(BASE_URL + "sync.php")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = CONNECT_TIMEOUT
            conn.readTimeout    = READ_TIMEOUT
            conn.setRequestProperty("Authorization", "Bearer $apiToken")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput       = true

            // Each SyncDayItem becomes {"date": ..., "steps": ...} in the same order as days. An
            // empty list is still sent, as "days": [].
            val daysArray = JSONArray().also { arr ->
                days.forEach { d ->
                    arr.put(JSONObject().apply {
                        put("date",  d.date)
                        put("steps", d.steps)
                    })
                }
            }
            val payload = JSONObject().apply {
                put("app_version", appVersion)
                put("days", daysArray)
            }
            val writer = OutputStreamWriter(conn.outputStream, "UTF-8")
            writer.write(payload.toString())
            writer.flush(); writer.close()

            val code = conn.responseCode
            val body = readStream(conn, code)
            if (code in 200..299) {
                // The response body is read but ignored, so only the status range decides success.
                ApiResult.Success(true)
            } else {
                ApiResult.Error(code, body.parseErrorMessage())
            }
        } catch (e: Exception) {
            ApiResult.Error(-1, e.message ?: "Connection error")
        }
    }

    // ── GET user.php ─────────────────────────────────────────────────────────

    /**
     * Search for a user by exact [username].
     * Returns public step stats without any authentication token.
     */
    suspend fun searchUserByUsername(username: String): ApiResult<PublicUserResponse> =
        withContext(Dispatchers.IO) {
            try {
                // The username is trimmed, then form-encoded for the query string, so "ann lee "
                // is sent as username=ann+lee.
                val encoded = URLEncoder.encode(username.trim(), "UTF-8")
                val url  = URL(BASE_URL + "user.php?username=$encoded")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = CONNECT_TIMEOUT
                conn.readTimeout    = READ_TIMEOUT
                val code = conn.responseCode
                val body = readStream(conn, code)
                if (code in 200..299) {
                    val json = JSONObject(body)
                    val userId   = json.optString("user_id")
                    // The fallback is the username as passed in, before trimming.
                    val uname    = json.optString("username", username)
                    val today    = json.optLong("today_steps", 0)
                    val week     = json.optLong("week_steps", 0)
                    // The average is truncated toward zero by toLong, so 1234.9 becomes 1234. A
                    // missing value gives 0.
                    val avg      = json.optDouble("week_average", 0.0).toLong()
                    // A 2xx reply without a user_id is reported as "User not found" with that 2xx
                    // code, not as success.
                    if (userId.isNotEmpty()) {
                        ApiResult.Success(PublicUserResponse(userId, uname, today, week, avg))
                    } else {
                        ApiResult.Error(code, "User not found")
                    }
                } else {
                    ApiResult.Error(code, body.parseErrorMessage())
                }
            } catch (e: Exception) {
                ApiResult.Error(-1, e.message ?: "Connection error")
            }
        }

    // ── POST users.php ───────────────────────────────────────────────────────

    /**
     * Fetch public step data for a list of known [userIds].
     * Entries without a user id are skipped.
     */
    suspend fun fetchUsersByIds(userIds: List<String>): ApiResult<List<PublicUserResponse>> =
        withContext(Dispatchers.IO) {
            // An empty id list returns an empty success without opening a connection.
            if (userIds.isEmpty()) return@withContext ApiResult.Success(emptyList())
            try {
                val url  = URL(BASE_URL + "users.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = CONNECT_TIMEOUT
                conn.readTimeout    = READ_TIMEOUT
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput       = true

                val payload = JSONObject().apply {
                    put("user_ids", JSONArray().also { arr -> userIds.forEach { arr.put(it) } })
                }
                val writer = OutputStreamWriter(conn.outputStream, "UTF-8")
                writer.write(payload.toString())
                writer.flush(); writer.close()

                val code = conn.responseCode
                val body = readStream(conn, code)
                if (code in 200..299) {
                    val result = mutableListOf<PublicUserResponse>()
                    // Accepts either a bare array or an object with a "users" array
                    val json = try {
                        val trimmed = body.trim()
                        // The first non-blank character decides the shape. An object that has no
                        // "users" array gives an empty list, not an error.
                        if (trimmed.startsWith("[")) {
                            JSONArray(body)
                        } else {
                            JSONObject(body).optJSONArray("users") ?: JSONArray()
                        }
                    } catch (_: Exception) {
                        // A body that cannot be parsed here is reported with the actual HTTP code
                        // rather than -1.
                        return@withContext ApiResult.Error(code, "Invalid response payload")
                    }
                    for (i in 0 until json.length()) {
                        // Array entries that are not objects are skipped, and so are entries with
                        // an empty user_id. The result can therefore be shorter than userIds.
                        val u = json.optJSONObject(i) ?: continue
                        val uid   = u.optString("user_id")
                        val uname = u.optString("username")
                        val today = u.optLong("today_steps", 0)
                        val week  = u.optLong("week_steps", 0)
                        // As in searchUserByUsername, the fractional weekly average is truncated
                        // to a whole number.
                        val avg   = u.optDouble("week_average", 0.0).toLong()
                        if (uid.isNotEmpty()) {
                            result.add(PublicUserResponse(uid, uname, today, week, avg))
                        }
                    }
                    ApiResult.Success(result)
                } else {
                    ApiResult.Error(code, body.parseErrorMessage())
                }
            } catch (e: Exception) {
                ApiResult.Error(-1, e.message ?: "Connection error")
            }
        }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun readStream(conn: HttpURLConnection, statusCode: Int): String {
        // Non-2xx responses are read from the error stream. If the chosen stream is null, an empty
        // string is returned, which parseErrorMessage turns into "Request failed".
        val stream = if (statusCode in 200..299) conn.inputStream else conn.errorStream
            ?: return ""
        val reader = BufferedReader(InputStreamReader(stream, "UTF-8"))
        val builder = StringBuilder()
        // Lines are joined without separators
        try {
            while (true) {
                // readLine drops line terminators, and reading stops at end of stream, when it
                // returns null.
                val line = reader.readLine() ?: break
                builder.append(line)
            }
        } finally {
            // Closed after a full read and also when readLine throws; the exception still
            // propagates to the caller's catch.
            reader.close()
        }
        // An empty body yields "". For a 2xx response that empty string then fails JSON parsing in
        // the caller.
        return builder.toString()
    }

    /**
     * The message is taken from "error" first, then from "message", then falls back to "Request
     * failed". For example, {"message":"Bad token"} gives "Bad token", while an HTML or empty body
     * gives "Request failed".
     */
    private fun String.parseErrorMessage(): String = try {
        val json = JSONObject(this)
        json.optString("error").let { msg ->
            if (msg.isNotEmpty()) msg else json.optString("message", "Request failed")
        }
    } catch (_: Exception) { "Request failed" }
}
