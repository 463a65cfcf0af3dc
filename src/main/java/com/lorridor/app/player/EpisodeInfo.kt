package com.lorridor.app.player

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.lorridor.app.data.CloudSync
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Разбор имён файлов серий и подписи для списка эпизодов. */
object EpisodeInfo {
    private val MARKER = Regex("""S(\d+)E(\d+)""")
    private val MONTHS = arrayOf(
        "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря",
    )

    /** (сезон, серия) по имени файла или null. */
    fun parse(fileName: String): Pair<Int, Int>? {
        val m = MARKER.matchEntire(CloudSync.episodeOf(fileName)) ?: return null
        return m.groupValues[1].toInt() to m.groupValues[2].toInt()
    }

    fun sizeLabel(bytes: Long): String {
        val ru = Locale("ru")
        return when {
            bytes >= 1L shl 30 -> String.format(ru, "%.1f ГБ", bytes / (1L shl 30).toDouble())
            bytes >= 1L shl 20 -> String.format(ru, "%.0f МБ", bytes / (1L shl 20).toDouble())
            bytes >= 1L shl 10 -> String.format(ru, "%.0f КБ", bytes / (1L shl 10).toDouble())
            else -> "$bytes Б"
        }
    }

    /** "2024-03-05" → "5 марта 2024"; нераспознанная дата → "". */
    fun humanDate(date: String): String {
        val p = date.trim().split('-').map { it.toIntOrNull() ?: return "" }
        if (p.size != 3 || p[1] !in 1..12 || p[2] !in 1..31) return ""
        return "${p[2]} ${MONTHS[p[1] - 1]} ${p[0]}"
    }

    /** Кадр эпизода по URL или null при любой ошибке. */
    suspend fun still(url: String): Bitmap? = withContext(Dispatchers.IO) {
        runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
    }
}
