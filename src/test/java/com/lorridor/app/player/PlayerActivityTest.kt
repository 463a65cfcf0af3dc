/*
 * End-to-end Robolectric tests of PlayerActivity, started the way the page starts it. `open`
 * launches the app and calls AndroidBridge.playMagnet, then builds the activity from the Intent it
 * started. A MockWebServer serves the position and episodes routes and records the analytics
 * events that `event` reads back. Files only reach the engine through torrentFiles, so writing
 * them late keeps an activity waiting for metadata. @After shuts down the server and the engine
 * because both are process-wide: the server holds port 443 and TorrServerManager keeps its state
 * between tests.
 */
package com.lorridor.app.player

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.lorridor.app.MainActivity
import com.lorridor.app.R
import com.lorridor.app.appWithEngine
import com.lorridor.app.backend
import com.lorridor.app.data.Prefs
import com.lorridor.app.data.ResumeStore
import com.lorridor.app.idleUntil
import com.lorridor.app.launchApp
import com.lorridor.app.next
import com.lorridor.app.startedView
import com.lorridor.app.torrentFiles
import com.lorridor.app.torrserver.TorrServerManager
import com.lorridor.app.torrserver.TorrServerService
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** One second of 8 kHz mono PCM as a WAV file: media that ExoPlayer plays here. */
private fun wav(): ByteArray = ByteBuffer.allocate(16_044).order(ByteOrder.LITTLE_ENDIAN)
    .put("RIFF".toByteArray()).putInt(16_036).put("WAVEfmt ".toByteArray()).putInt(16)
    .putShort(1).putShort(1).putInt(8000).putInt(16_000).putShort(2).putShort(16)
    .put("data".toByteArray()).putInt(16_000).array()

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val app = appWithEngine()
    // With a session token set, backend requests are expected to carry "Bearer tok".
    private val prefs = Prefs(app).apply { sessionToken = "tok" }
    // Routes match by path prefix; the position route exists only for torrent bb03, file 1.
    private val backend = backend(
        "/api/miniapp/position/bb03/1" to """{"position_ms":200000,"duration_ms":3600000}""",
        "/api/miniapp/episodes" to """{"episodes":[{"number":1,"title":"Пилот","air_date":"2024-03-05","still":""}]}""",
    )

    @After
    fun stop() {
        backend.shutdown()
        TorrServerManager.stop()
    }

    /** PlayerActivity as the page's AndroidBridge.playMagnet starts it. */
    private fun open(hash: String, ref: String = "r1"): ActivityController<PlayerActivity> {
        // Robolectric records startActivity without launching anything, so the Intent is taken
        // from the started queue and built by hand.
        val main = launchApp()
        (shadowOf(main.findViewById<WebView>(R.id.webView)).getJavascriptInterface("AndroidBridge") as MainActivity.AndroidBridge)
            .playMagnet("magnet:?xt=urn:btih:$hash&dn=x", "Шоу", ref)
        val intent = generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component?.className == PlayerActivity::class.java.name }
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
    }

    private fun player(a: PlayerActivity): Player? = a.findViewById<PlayerView>(R.id.playerView).player
    private fun stream(hash: String, name: String, index: Int) =
        "http://127.0.0.1:${TorrServerManager.port}/stream/$name?link=$hash&index=$index&play"
    // Searches the view tree depth-first for the first ListView and returns null if there is none.
    private fun listIn(v: View): ListView? =
        v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listIn(g.getChildAt(it)) } }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    // Reads recorded aevent requests until one has the wanted type; events of other types read on
    // the way are used up.
    private fun event(type: String) = generateSequence { JSONObject(backend.next("/api/miniapp/aevent").body.readUtf8()) }
        .first { it.getString("type") == type }

    @Test
    fun startsEngineAwaitsMetadataPlaysAndLeaves() {
        val controller = open("aa01")
        val a = controller.get()
        // Opening the activity starts TorrServerService before any file exists.
        assertEquals(TorrServerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        idleUntil { a.findViewById<TextView>(R.id.status).text == "Получение данных торрента…" }
        // Paths are indexed in sorted order, so Movie.mkv is index 1. As the only video it plays
        // without a chooser.
        torrentFiles(app, "aa01", "Movie.mkv" to wav(), "readme.txt" to ByteArray(1))
        idleUntil { player(a) != null }
        assertEquals(stream("aa01", "Movie.mkv", 1), player(a)!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(TorrServerManager.playbackActive)
        idleUntil { player(a)!!.playbackState in listOf(Player.STATE_READY, Player.STATE_ENDED) } // one second of sound may be over
        val start = event("start")
        assertFalse(start.getBoolean("resumed"))
        // No position was saved, so `resumed` is false.
        assertTrue(start.has("startup_ms") && start.has("height"))
        idleUntil { a.findViewById<TextView>(R.id.stats).text.contains("загружено") }

        // Destroying the activity clears playbackActive and drops the torrent from the engine.
        controller.pause().stop().destroy()
        assertFalse(TorrServerManager.playbackActive)
        idleUntil { TorrServerManager.client!!.listTorrents().isEmpty() }
    }

    @Test
    fun choosesEpisodeWithBackendMeta() {
        // Two episodes in S1 bring up the chooser. Season 1 comes from the "s01" markers and is
        // sent as season=1.
        torrentFiles(app, "cc02", "S1/Show.s01e01.mkv" to ByteArray(10), "S1/Show.s01e02.mkv" to ByteArray(10))
        val a = open("cc02").get()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val episodes = backend.next("/api/miniapp/episodes")
        // ref is r1, the default that `open` passes to playMagnet.
        assertEquals("/api/miniapp/episodes?ref=r1&season=1", episodes.path)
        assertEquals("Bearer tok", episodes.getHeader("Authorization"))
        val list = listIn(dialog().window!!.decorView)!!
        val row = list.adapter.getView(0, null, list)
        assertEquals("Эпизод 1. Пилот", row.findViewById<TextView>(R.id.epTitle).text)
        assertEquals("Сезон 1  •  вышла 5 марта 2024", row.findViewById<TextView>(R.id.epSub).text)
        // List position 1 is the second episode, which has index 2 in the engine's file list.
        list.performItemClick(list, 1, 1)
        idleUntil { player(a) != null }
        assertEquals(stream("cc02", "Show.s01e02.mkv", 2), player(a)!!.currentMediaItem!!.localConfiguration!!.uri.toString())

        // Opening the same hash again shows a new chooser, and cancelling it finishes the
        // activity.
        val chooser = dialog()
        val b = open("cc02").get()
        idleUntil { dialog() != chooser }
        dialog().cancel()
        idleUntil { b.isFinishing }
    }

    @Test
    fun resumesSavedPositionAndSavesItOnLeaving() {
        torrentFiles(app, "bb03", "Show.s01e03.mkv" to ByteArray(10))
        // 120 s of 3,600 s passes the ResumeStore thresholds, so a resume dialog appears; the
        // positive button seeks there.
        ResumeStore(app).save("bb03", 1, 120_000, 3_600_000)
        val controller = open("bb03")
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { player(controller.get()) != null }
        assertEquals(120_000L, player(controller.get())!!.currentPosition)
        controller.pause().stop().destroy()
        // Leaving posts the position. The episode label S01E03 is derived from the file name and
        // the title from playMagnet.
        val post = backend.next("/api/miniapp/position")
        assertEquals("Bearer tok", post.getHeader("Authorization"))
        val saved = JSONObject(post.body.readUtf8())
        assertEquals(listOf("bb03", 1, 120_000, "r1", "S01E03", "Шоу"),
            listOf(saved["hash"], saved["file_idx"], saved["position_ms"], saved["ref"], saved["episode"], saved["title"]))
        assertEquals(120_000L, ResumeStore(app).get("bb03", 1)!!.positionMs)

        ResumeStore(app).clear("bb03", 1) // the backend's position (200 s) asks too
        val fresh = open("bb03")
        idleUntil { dialog().isShowing }
        // The negative button ignores the backend's 200 s and starts at zero.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil { player(fresh.get()) != null }
        assertEquals(0L, player(fresh.get())!!.currentPosition)
    }

    @Test
    fun externalPlayerGetsTheStreamAndKeepsEngine() {
        prefs.externalPlayer = true
        prefs.externalPlayerPkg = "org.example.video"
        torrentFiles(app, "dd04", "Movie.mp4" to ByteArray(10))
        val controller = open("dd04")
        val view = startedView(app)
        assertEquals(stream("dd04", "Movie.mp4", 1), view.dataString)
        assertEquals("video/*", view.type)
        assertEquals("org.example.video", view.`package`)
        assertTrue(TorrServerManager.playbackActive)
        // A restart after stopping, as when returning from the other app, finishes the activity.
        controller.pause().stop().restart()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun errorsAreShownAndReported() {
        // A directory without the binary makes the engine fail to start; the activity shows a
        // toast, reports reason "torrserver" and finishes.
        app.applicationInfo.nativeLibraryDir = app.cacheDir.absolutePath
        val missing = open("ee05").get()
        idleUntil { missing.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Встроенный TorrServer не найден"))
        assertEquals("torrserver", event("error").getString("reason"))

        // Points the shared application back at the engine binary.
        appWithEngine()
        val pending = open("ee06").get()
        idleUntil { pending.findViewById<TextView>(R.id.stats).text.contains("загружено") }
        // No files for ee06 ever appear. 91 s of looper time is enough to trigger the metadata
        // timeout and report reason "metadata".
        shadowOf(app.mainLooper).idleFor(Duration.ofSeconds(91))
        idleUntil { pending.isFinishing }
        assertEquals("Не удалось получить данные торрента", ShadowToast.getTextOfLatestToast())
        assertEquals("metadata", event("error").getString("reason"))

        // 5000 bytes of 7 are not playable media, so the player error is reported together with
        // the ref.
        torrentFiles(app, "ee07", "Broken.mkv" to ByteArray(5000) { 7 })
        val broken = open("ee07").get()
        idleUntil { broken.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка воспроизведения"))
        val error = event("error")
        assertEquals(listOf("player", "r1"), listOf(error["reason"], error["ref"]))
    }
}
