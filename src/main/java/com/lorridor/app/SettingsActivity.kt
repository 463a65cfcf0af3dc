package com.lorridor.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.lorridor.app.data.Prefs
import com.lorridor.app.player.EpisodeInfo
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Настройки плеера и кэша TorrServer. */
class SettingsActivity : AppCompatActivity() {

    private val scope = MainScope()
    private lateinit var prefs: Prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        prefs = Prefs(this)

        toggle(R.id.externalPlayer) { prefs.externalPlayer = it }
        toggle(R.id.audioPassthrough) { prefs.audioPassthrough = it }
        toggle(R.id.removeOnExit) { prefs.removeTorrentOnExit = it }
        findViewById<TextView>(R.id.externalPlayerApp).setOnClickListener {
            val apps = videoApps()
            choose(
                R.string.external_player_app,
                listOf(getString(R.string.system_choice)) + apps.map { it.second },
                apps.indexOfFirst { it.first == prefs.externalPlayerPkg } + 1,
            ) { prefs.externalPlayerPkg = if (it == 0) "" else apps[it - 1].first }
        }
        findViewById<TextView>(R.id.cacheSize).setOnClickListener {
            choose(R.string.cache_size, Prefs.CACHE_OPTIONS.map { "$it МБ" }, Prefs.CACHE_OPTIONS.indexOf(prefs.cacheSizeMb)) {
                prefs.cacheSizeMb = Prefs.CACHE_OPTIONS[it]
            }
        }
        findViewById<TextView>(R.id.idleStop).setOnClickListener {
            choose(R.string.idle_stop, Prefs.IDLE_OPTIONS.map { "$it мин" }, Prefs.IDLE_OPTIONS.indexOf(prefs.idleStopMinutes)) {
                prefs.idleStopMinutes = Prefs.IDLE_OPTIONS[it]
            }
        }
        findViewById<TextView>(R.id.clearCache).setOnClickListener {
            scope.launch(block = SettingsActivityClearCacheClosure(this))
        }
        render()
    }

    /** Показывает текущие значения Prefs и занятое кэшем место. */
    fun render() {
        findViewById<CompoundButton>(R.id.externalPlayer).isChecked = prefs.externalPlayer
        findViewById<CompoundButton>(R.id.audioPassthrough).isChecked = prefs.audioPassthrough
        findViewById<CompoundButton>(R.id.removeOnExit).isChecked = prefs.removeTorrentOnExit
        val app = videoApps().firstOrNull { it.first == prefs.externalPlayerPkg }?.second
        findViewById<TextView>(R.id.externalPlayerApp).text =
            getString(R.string.external_player_app_fmt, app ?: getString(R.string.system_choice))
        findViewById<TextView>(R.id.cacheSize).text = getString(R.string.cache_size_fmt, prefs.cacheSizeMb)
        findViewById<TextView>(R.id.idleStop).text = getString(R.string.idle_stop_fmt, prefs.idleStopMinutes)
        scope.launch(block = SettingsActivityRefreshCacheSizeClosure(findViewById(R.id.occupied), this))
    }

    /** Каталоги ядра: данные TorrServer и его дисковый кэш. */
    fun cacheDirs(): List<File> = listOf(File(filesDir, "torrserver"), File(cacheDir, "torrcache"))

    fun cacheBytes(): Long = cacheDirs().sumOf { dir ->
        dir.walk().filter(SettingsActivityCacheBytesClosure).sumOf { it.length() }
    }

    fun formatSize(bytes: Long): String = EpisodeInfo.sizeLabel(bytes)

    /** Приложения, открывающие видео: (пакет, название). */
    private fun videoApps(): List<Pair<String, String>> {
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1/video.mkv"), "video/*")
        return packageManager.queryIntentActivities(view, 0)
            .map { it.activityInfo.packageName to it.loadLabel(packageManager).toString() }
            .filter { it.first != packageName }
            .distinctBy { it.first }
    }

    private fun toggle(id: Int, save: (Boolean) -> Unit) {
        findViewById<CompoundButton>(id).setOnCheckedChangeListener { _, checked -> save(checked) }
    }

    private fun choose(title: Int, labels: List<String>, checked: Int, save: (Int) -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setSingleChoiceItems(labels.toTypedArray(), checked) { dialog, which ->
                save(which)
                dialog.dismiss()
                render()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
