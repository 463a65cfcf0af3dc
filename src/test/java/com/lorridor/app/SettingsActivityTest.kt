/*
 * Robolectric tests for SettingsActivity. The first test changes three switches and three list
 * choices, then reads them back twice: through a new Prefs and through the row labels of a second
 * activity. That shows the choices are persisted, not just held in the first activity. The second
 * test starts the engine and seeds engine and cache files. It waits for the occupied-size label,
 * then clears the cache and checks that both directories are gone. `open` runs the full
 * create/start/resume setup, and `pick` needs the row click to have shown an AlertDialog.
 */
package com.lorridor.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lorridor.app.data.Prefs
import com.lorridor.app.torrserver.TorrServerManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * The native library directory points at the engine binary, so TorrServerManager.ensureStarted
     * can launch it.
     */
    private val app = appWithEngine()

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun text(a: SettingsActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * `item` is a position in the latest AlertDialog's list, so the row click must open its dialog
     * before the list is read.
     */
    private fun pick(a: SettingsActivity, row: Int, item: Int) {
        a.findViewById<TextView>(row).performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list, item, item.toLong())
    }

    @Test
    fun changedSettingsAreKept() {
        val videoApp = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.example.video"; name = "Player" }
            nonLocalizedLabel = "Видео"
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1/video.mkv"), "video/*"), videoApp,
        )
        val a = open()
        // Each click flips a switch. The asserted result (true, true, false) shows these switches
        // started as off, off and on.
        listOf(R.id.externalPlayer, R.id.audioPassthrough, R.id.removeOnExit)
            .forEach { a.findViewById<CompoundButton>(it).performClick() }
        pick(a, R.id.externalPlayerApp, 1)
        // Per the assertions, cache position 3 means 2048 MB and idle position 0 means 1 minute.
        pick(a, R.id.cacheSize, 3)
        pick(a, R.id.idleStop, 0)

        val prefs = Prefs(app)
        assertEquals(listOf(true, true, false, "org.example.video", 2048, 1), with(prefs) {
            listOf(externalPlayer, audioPassthrough, removeTorrentOnExit, externalPlayerPkg, cacheSizeMb, idleStopMinutes)
        })
        // A fresh activity can only show these values by reading them back from Prefs.
        val b = open()
        assertTrue(b.findViewById<CompoundButton>(R.id.externalPlayer).isChecked)
        assertFalse(b.findViewById<CompoundButton>(R.id.removeOnExit).isChecked)
        assertEquals("Приложение для видео: Видео", text(b, R.id.externalPlayerApp))
        assertEquals("Размер кэша: 2048 МБ", text(b, R.id.cacheSize))
        assertEquals("Останавливать TorrServer после простоя: 1 мин", text(b, R.id.idleStop))
    }

    @Test
    fun showsAndClearsEngineCache() = runBlocking {
        TorrServerManager.ensureStarted(app)
        // 3 MiB of torrent files plus a 1 MiB cache piece make the 4 MB label, so both directories
        // are counted.
        torrentFiles(app, "ab12", "a.mkv" to ByteArray(3 shl 20))
        File(app.cacheDir, "torrcache/piece").writeBytes(ByteArray(1 shl 20))
        val a = open()
        // The size is computed off the main thread, so the label is polled rather than read once.
        idleUntil { text(a, R.id.occupied) == "Занято кэшем: 4 МБ" }

        a.findViewById<TextView>(R.id.clearCache).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Кэш очищен" }
        idleUntil { text(a, R.id.occupied) == "Занято кэшем: 0 Б" }
        // Clearing deletes both directories themselves, not just their contents.
        assertFalse(File(app.filesDir, "torrserver").exists() || File(app.cacheDir, "torrcache").exists())
        idleUntil { TorrServerManager.port == 0 } // the stopping thread is done
    }
}
