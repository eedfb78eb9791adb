// Stand-in: the step API (register.php, profile.php, sync.php, user.php, users.php) and the update
// website, which this machine cannot reach. An in-memory server on 127.0.0.1 (see README).
package com.meldavel.zumostep.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the step API under /api/v1/ and the update website under /site/, and points the app at
 * itself through the system properties zumostep.api.url and zumostep.site.url.
 */
class StepApiServer private constructor(private val server: HttpServer) {
    private class User(val userId: String, var username: String, val token: String, val createdAt: String) {
        var appVersion = ""
        val days = mutableMapOf<String, Long>()
    }

    private val users = mutableListOf<User>()
    private val site = mutableMapOf<String, ByteArray>()
    val siteUrl = "http://127.0.0.1:${server.address.port}/site/"

    init {
        server.createContext("/api/v1/") { exchange -> synchronized(this) { answer(exchange, api(exchange)) } }
        server.createContext("/site/") { exchange ->
            val bytes = synchronized(this) { site[exchange.requestURI.path.removePrefix("/site/")] }
            exchange.sendResponseHeaders(if (bytes == null) 404 else 200, if (bytes == null) -1 else bytes.size.toLong())
            bytes?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        System.setProperty("zumostep.api.url", "http://127.0.0.1:${server.address.port}/api/v1/")
        System.setProperty("zumostep.site.url", siteUrl)
    }

    fun stop() = server.stop(0)

    /** Registers a user directly, as another phone would, with its last days' steps. */
    @Synchronized
    fun addUser(username: String, days: Map<LocalDate, Long> = emptyMap()): String {
        val user = register()
        user.username = username
        days.forEach { (date, steps) -> user.days[date.toString()] = steps }
        return user.userId
    }

    /** Publishes a file on the update website. */
    @Synchronized
    fun putSiteFile(name: String, bytes: ByteArray) {
        site[name] = bytes
    }

    /** Publishes an APK and the manifest that announces it, with the APK's SHA-256. */
    fun publishUpdate(versionCode: Int, versionName: String, apk: ByteArray) {
        val name = "zumostep-$versionCode.apk"
        putSiteFile(name, apk)
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val manifest = JSONObject()
            .put("version_code", versionCode)
            .put("version_name", versionName)
            .put("apk_url", siteUrl + name)
            .put("sha256", sha256)
        putSiteFile(MANIFEST, manifest.toString().toByteArray())
    }

    private fun register(): User {
        var n = users.size + 1
        while (users.any { it.username == "walker$n" }) n++
        return User(UUID.randomUUID().toString(), "walker$n", UUID.randomUUID().toString(), LocalDate.now().toString())
            .also { users += it }
    }

    private fun api(exchange: HttpExchange): Pair<Int, JSONObject> {
        val endpoint = exchange.requestURI.path.removePrefix("/api/v1/")
        val post = exchange.requestMethod == "POST"
        val body = if (post) exchange.requestBody.readBytes().toString(Charsets.UTF_8) else ""
        val caller = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?.let { token -> users.firstOrNull { it.token == token } }
        return when {
            endpoint == "register.php" && post -> register().let { user ->
                200 to JSONObject().put("user_id", user.userId).put("username", user.username).put("api_token", user.token)
            }
            endpoint == "profile.php" || endpoint == "sync.php" -> when {
                caller == null -> 401 to error("unauthorized")
                endpoint == "sync.php" && post -> {
                    val json = JSONObject(body)
                    caller.appVersion = json.optString("app_version")
                    val days = json.getJSONArray("days")
                    for (i in 0 until days.length()) {
                        val day = days.getJSONObject(i)
                        caller.days[day.getString("date")] = day.getLong("steps")
                    }
                    200 to JSONObject().put("ok", true)
                }
                endpoint == "profile.php" && post -> {
                    val name = JSONObject(body).optString("username").trim()
                    when {
                        !Regex("^[\\p{L}0-9_.-]{3,24}$").matches(name) -> 400 to error("invalid_username")
                        BLOCKED.any { name.lowercase().contains(it) } -> 422 to error("username_blocked")
                        users.any { it !== caller && it.username.equals(name, ignoreCase = true) } ->
                            409 to error("username_taken")
                        else -> {
                            caller.username = name
                            200 to profile(caller)
                        }
                    }
                }
                else -> 200 to profile(caller)
            }
            endpoint == "user.php" -> {
                val name = exchange.requestURI.rawQuery.orEmpty().split("&")
                    .firstOrNull { it.startsWith("username=") }
                    ?.let { URLDecoder.decode(it.removePrefix("username="), "UTF-8") }.orEmpty()
                users.firstOrNull { it.username.equals(name, ignoreCase = true) }
                    ?.let { 200 to stats(it) } ?: (404 to error("user_not_found"))
            }
            endpoint == "users.php" && post -> {
                val ids = JSONObject(body).getJSONArray("user_ids")
                val found = JSONArray()
                for (i in 0 until ids.length()) {
                    users.firstOrNull { it.userId == ids.getString(i) }?.let { found.put(stats(it)) }
                }
                200 to JSONObject().put("users", found)
            }
            else -> 404 to error("not_found")
        }
    }

    private fun profile(user: User) = JSONObject()
        .put("user_id", user.userId)
        .put("username", user.username)
        .put("created_at", user.createdAt)
        .put("app_version", user.appVersion)

    /** Today's steps, the week from Monday to today, and the average over the week's days so far. */
    private fun stats(user: User): JSONObject {
        val today = LocalDate.now(ZoneId.systemDefault())
        val monday = today.with(DayOfWeek.MONDAY)
        val week = (0..today.dayOfWeek.value - 1).sumOf { user.days[monday.plusDays(it.toLong()).toString()] ?: 0L }
        return JSONObject()
            .put("user_id", user.userId)
            .put("username", user.username)
            .put("today_steps", user.days[today.toString()] ?: 0L)
            .put("week_steps", week)
            .put("week_average", week.toDouble() / today.dayOfWeek.value)
    }

    private fun error(code: String) = JSONObject().put("error", code)

    private fun answer(exchange: HttpExchange, response: Pair<Int, JSONObject>) {
        val bytes = response.second.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(response.first, bytes.size.toLong())
        exchange.responseBody.write(bytes)
        exchange.close()
    }

    companion object {
        const val MANIFEST = "update.json"
        private val BLOCKED = listOf("admin", "zumostep", "moderator")

        /** Starts on a free port of 127.0.0.1. */
        fun start(): StepApiServer = StepApiServer(HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0))
    }
}
