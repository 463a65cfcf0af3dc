/*
 * Sends analytics events as JSON POSTs without waiting for them. event collects the optional
 * fields on its caller and adds device details, including a TV flag that isTv works out once and
 * keeps in the object. It then posts from a new daemon thread, and failures are dropped, so
 * callers get no result or error.
 */
package com.lorridor.app.data

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Fire-and-forget отправка событий. Best-effort: любая ошибка/таймаут молча проглатывается. */
object Analytics {
    private const val BASE = "https://backend.example"
    /**
     * Null until the first isTv call, then holds that answer for the rest of the process.
     */
    private var isTvCached: Boolean? = null

    private fun isTv(ctx: Context): Boolean {
        isTvCached?.let { return it }
        val um = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // The device counts as a TV if either the UI mode is television or the leanback feature is
        // present.
        val v = (um?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
                ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        isTvCached = v
        return v
    }

    /** Отправляет событие type с ненулевыми опциями, is_tv, версией Android, моделью и версией приложения
     * в фоновом daemon-потоке; таймауты 5с. Bearer добавляется, если token не пустой. */
    fun event(
        ctx: Context, token: String, type: String,
        ref: String? = null, reason: String? = null, height: Int? = null,
        startupMs: Long? = null, resumed: Boolean? = null,
    ) {
        val app = ctx.applicationContext
        // Runs on the calling thread before the worker starts, so the cache is filled there.
        val tv = isTv(app)
        Thread {
            // Any exception, such as a failed connection or a 5-second timeout, is caught and
            // discarded.
            runCatching {
                val body = JSONObject().apply {
                    put("type", type)
                    if (ref != null) put("ref", ref)
                    if (reason != null) put("reason", reason)
                    if (height != null) put("height", height)
                    if (startupMs != null) put("startup_ms", startupMs)
                    if (resumed != null) put("resumed", resumed)
                    put("is_tv", tv)
                    put("android", Build.VERSION.RELEASE ?: "")
                    // trim drops the joining space when one part is empty, e.g. an empty
                    // manufacturer and model X gives X.
                    put("model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                    put("app_version", "1.9.5")
                }.toString()
                val conn = (URL("$BASE/api/miniapp/aevent").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // A whitespace-only token also sends no header.
                    if (!token.isBlank()) setRequestProperty("Authorization", "Bearer $token")
                    connectTimeout = 5000
                    readTimeout = 5000
                }
                conn.outputStream.use { it.write(body.toByteArray()) }
                conn.responseCode // fire-and-forget: результат не важен
                conn.disconnect()
            }
        }.apply { isDaemon = true }.start()
    }
}
