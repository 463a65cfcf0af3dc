package com.lorridor.app.torrserver

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP-клиент к локальному TorrServer на 127.0.0.1. Торренты управляются через
 * POST /torrents с телом {"action":...}, настройки — через POST /settings.
 */
class TorrServerClient(private val port: Int) {

    private val base = "http://127.0.0.1:$port"

    // ── API ────────────────────────────────────────────────────────────────

    /** Ядро живо? Непустой ответ /echo — да. */
    fun echo(): Boolean = try {
        request("GET", "/echo", null, timeoutMs = 1_500).isNotEmpty()
    } catch (e: Exception) {
        false
    }

    /** Добавить магнет, вернуть описание торрента. */
    fun addMagnet(magnet: String, title: String): TorrentInfo {
        val body = JSONObject()
            .put("action", "add")
            .put("link", magnet)
            .put("title", title)
            .put("save_to_db", false)
        val json = request("POST", "/torrents", body.toString())
        return TorrentInfo.parse(JSONObject(json))
    }

    /** Текущее состояние торрента. */
    fun getTorrent(hash: String): TorrentInfo {
        val body = JSONObject().put("action", "get").put("hash", hash)
        return TorrentInfo.parse(JSONObject(request("POST", "/torrents", body.toString())))
    }

    /** Удалить торрент из ядра (ошибки глотаем). */
    fun removeTorrent(hash: String) {
        val body = JSONObject().put("action", "rem").put("hash", hash)
        runCatching { request("POST", "/torrents", body.toString()) }
    }

    /** Все торренты в ядре. */
    fun listTorrents(): List<TorrentInfo> {
        val json = request("POST", "/torrents", """{"action":"list"}""")
        val arr = JSONArray(json)
        return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(TorrentInfo::parse) }
    }

    /**
     * Применить настройки кэша к ядру:
     *  - CacheSize — в БАЙТАХ (cacheSizeMb * 1024 * 1024);
     *  - UseDisk — всегда true.
     * Настройки пишем целиком через get→set: текущие читаем, а CacheSize, UseDisk,
     * TorrentsSavePath, RemoveCacheOnDrop и DisableUpload явно дописываем поверх.
     */
    fun applySettings(
        cacheSizeMb: Int,
        savePath: String,
        removeCacheOnDrop: Boolean
    ) {
        val current = JSONObject(request("POST", "/settings", """{"action":"get"}"""))
        current.put("CacheSize", cacheSizeMb.toLong() * 1024 * 1024)
        current.put("UseDisk", true)
        current.put("TorrentsSavePath", savePath)
        current.put("RemoveCacheOnDrop", removeCacheOnDrop)
        current.put("DisableUpload", true)
        val setBody = JSONObject()
            .put("action", "set")
            .put("sets", current)
        request("POST", "/settings", setBody.toString())
    }

    /** Аккуратно остановить ядро (best-effort, ошибки глотаем). */
    fun shutdown() {
        runCatching { request("GET", "/shutdown", null, timeoutMs = 1_000) }
    }

    /** URL потока файла для плеера. */
    fun streamUrl(hash: String, file: TorrFile): String {
        val encodedName = URLEncoder.encode(file.name, "UTF-8").replace("+", "%20")
        return "$base/stream/$encodedName?link=$hash&index=${file.id}&play"
    }

    // ── HTTP ───────────────────────────────────────────────────────────────

    private fun request(
        method: String,
        path: String,
        body: String?,
        timeoutMs: Int = 15_000
    ): String {
        val conn = URL("$base$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        conn.doInput = true
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
        }
        try {
            if (body != null) {
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            return if (code in 200..299) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                val err = conn.errorStream?.bufferedReader()?.use { it.readText() }
                throw IOException("TorrServer $path вернул $code: ${err.orEmpty().take(200)}")
            }
        } finally {
            conn.disconnect()
        }
    }
}
