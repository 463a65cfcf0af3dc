package com.lorridor.app.torrserver

import org.json.JSONObject

/** Состояние торрента в ядре (поля JSON TorrServer). */
data class TorrentInfo(
    val hash: String,
    val title: String,
    val files: List<TorrFile>,
    val downloadSpeed: Double,
    val loadedSize: Long,
) {
    companion object {
        fun parse(json: JSONObject): TorrentInfo {
            val stats = json.optJSONArray("file_stats")
            val files = (0 until (stats?.length() ?: 0)).mapNotNull { i ->
                stats!!.optJSONObject(i)?.let {
                    TorrFile(it.optInt("id"), it.optString("path"), it.optLong("length"))
                }
            }
            return TorrentInfo(
                hash = json.optString("hash"),
                title = json.optString("title"),
                files = files,
                downloadSpeed = json.optDouble("download_speed", 0.0),
                loadedSize = json.optLong("loaded_size"),
            )
        }
    }
}
