package com.lorridor.app.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sync playback positions with the server (/api/miniapp/position), keyed by
 * torrent hash + file index.
 *
 * The token is sent as a Bearer header when it is not blank.
 *
 * All functions are safe: timeout 5s and any error → "no data", the app
 * doesn't fail because of sync.
 */
object CloudSync {

    private const val BASE = "https://api.example"

    /**
     * Save position to server.
     * NOT a suspend function — runs on a separate daemon Thread.
     */
    fun savePosition(hash: String, fileIdx: Int, positionMs: Long, durationMs: Long,
                     token: String = "", ref: String = "", episode: String = "", title: String = "") {
        // Positions under 30 s are dropped before any thread starts, matching the threshold
        // ResumeStore and getPosition use.
        if (positionMs < 30_000L) return // same threshold as ResumeStore
        // Fire-and-forget: the caller never waits or learns the outcome, and the daemon flag keeps
        // this thread from holding the process open.
        Thread({
            try {
                val body = JSONObject().apply {
                    put("hash", hash); put("file_idx", fileIdx)
                    put("position_ms", positionMs); put("duration_ms", durationMs)
                    put("ref", ref); put("episode", episode); put("title", title)
                }.toString()
                val conn = (URL("$BASE/api/miniapp/position").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // A blank token sends the request with no Authorization header rather than an
                    // empty Bearer value.
                    if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
                    connectTimeout = 5000; readTimeout = 5000
                }
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // Reading the status forces the request to be sent and answered. The code itself
                // is ignored, so a rejected save looks like success.
                conn.responseCode // wait for response so request is flushed
                conn.disconnect()
            } catch (_: Throwable) { /* sync is not critical */ }
        }).apply { isDaemon = true }.start()
    }

    /**
     * Episode marker `SNNENN` from filename, or "".
     */
    fun episodeOf(fileName: String): String {
        // Tried in order, so an "S02E05" style marker wins over "2x05". Example: "Show.s02e05.mkv"
        // or "Show 2x5.mkv" gives "S02E05".
        val pats = listOf(
            Regex("""(?:s|сезон\s*)(\d{1,2})[\s._\-]*(?:e|серия\s*|эпизод\s*)(\d{1,3})""", RegexOption.IGNORE_CASE),
            Regex("""\b(\d{1,2})x(\d{1,3})\b""", RegexOption.IGNORE_CASE),
        )
        for (p in pats) {
            val m = p.find(fileName) ?: continue
            val s = m.groupValues[1].toIntOrNull() ?: continue
            val e = m.groupValues[2].toIntOrNull() ?: continue
            // %02d only pads, so a three-digit episode stays whole: season 1, episode 123 gives
            // "S01E123".
            return "S%02dE%02d".format(s, e)
        }
        return ""
    }

    /**
     * Get saved position from server. Suspend — single request on the IO dispatcher.
     * null → server unavailable/no position.
     */
    suspend fun getPosition(hash: String, fileIdx: Int, token: String = ""): ResumePoint? {
        // The caller suspends for up to the 5 s connect plus 5 s read timeouts.
        return withContext(Dispatchers.IO) {
            try {
                val url = "$BASE/api/miniapp/position/$hash/$fileIdx"
                val conn = URL(url).openConnection() as HttpURLConnection
                if (token.isNotBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
                conn.connectTimeout = 5000; conn.readTimeout = 5000
                // Any non-200 status, including a missing position, gives null without reading the
                // body.
                if (conn.responseCode != 200) { conn.disconnect(); return@withContext null }
                val json = JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                conn.disconnect()
                // Missing fields default to 0, so a reply without position_ms falls under the 30 s
                // threshold and yields null.
                val pos = json.optLong("position_ms", 0L)
                val dur = json.optLong("duration_ms", 0L)
                // same threshold as ResumeStore
                if (pos >= 30_000L) ResumePoint(pos, dur) else null
            } catch (_: Throwable) {
                null // any error → no position
            }
        }
    }
}
