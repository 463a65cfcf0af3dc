/*
 * Tests TorrServerManager and TorrServerService against the real engine binary. They check that
 * Prefs values reach the engine's settings when it starts and that a running client is reused.
 * They also cover the missing-binary error, the add/list/stream/remove cycle over HTTP, and
 * stopping when idle or on request. @After stops the engine because TorrServerManager keeps its
 * state across tests. Tests that stop the engine poll for port 0, since shutdown completes on
 * another thread.
 */
package com.lorridor.app.torrserver

import com.lorridor.app.appWithEngine
import com.lorridor.app.data.Prefs
import com.lorridor.app.idleUntil
import com.lorridor.app.torrentFiles
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TorrServerTest {
    /**
     * The native library directory points at the engine binary.
     */
    private val app = appWithEngine()

    @After
    fun stopEngine() = TorrServerManager.stop()

    /**
     * Asks the running engine for its current settings with a get action on /settings and parses
     * the JSON reply.
     */
    private fun settings(): JSONObject {
        val conn = URL("http://127.0.0.1:${TorrServerManager.port}/settings").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write("""{"action":"get"}""".toByteArray()) }
        return JSONObject(conn.inputStream.bufferedReader().readText())
    }

    @Test
    fun startsStandInWithPrefsSettingsAndReusesIt() = runBlocking {
        // Prefs are set before the start so they are pushed to the engine. 512 MB becomes
        // 536,870,912 bytes of CacheSize, and removeTorrentOnExit=false becomes
        // RemoveCacheOnDrop=false.
        Prefs(app).cacheSizeMb = 512
        Prefs(app).removeTorrentOnExit = false
        val client = TorrServerManager.ensureStarted(app)
        assertTrue(TorrServerManager.isRunning())
        val s = settings()
        assertEquals(512L * 1024 * 1024, s.getLong("CacheSize"))
        assertTrue(s.getBoolean("UseDisk"))
        assertEquals(File(app.cacheDir, "torrcache").absolutePath, s.getString("TorrentsSavePath"))
        assertFalse(s.getBoolean("RemoveCacheOnDrop"))
        assertTrue(s.getBoolean("DisableUpload"))
        // While the engine runs, a second start returns the same client instance.
        assertSame(client, TorrServerManager.ensureStarted(app))
    }

    @Test
    fun missingBinaryIsReported() = runBlocking {
        app.applicationInfo.nativeLibraryDir = app.cacheDir.absolutePath
        try {
            TorrServerManager.ensureStarted(app)
            fail()
        } catch (e: TorrServerException) {
            assertTrue(e.message!!.startsWith("Встроенный TorrServer не найден"))
        }
    }

    @Test
    fun addsListsStreamsAndRemovesTorrents() = runBlocking {
        // The files exist before the magnet is added. The magnet carries the hash in upper case,
        // yet the engine reports it in lower case.
        torrentFiles(app, "abc123", "Show/s01e01.mkv" to "0123456789".toByteArray(), "Show/info.txt" to ByteArray(3))
        val client = TorrServerManager.ensureStarted(app)
        val added = client.addMagnet("magnet:?xt=urn:btih:ABC123&dn=Show", "Шоу")
        assertEquals("abc123", added.hash)
        assertEquals("Шоу", client.getTorrent("abc123").title)
        val files = client.listTorrents().single().files
        // File indexes start at 1 and follow sorted path order, so info.txt comes before
        // s01e01.mkv.
        assertEquals(listOf(TorrFile(1, "Show/info.txt", 3), TorrFile(2, "Show/s01e01.mkv", 10)), files)

        val conn = URL(client.streamUrl("abc123", files[1])).openConnection() as HttpURLConnection
        // A range from byte 4 of "0123456789" gives 206 and "456789", and those 6 bytes show up as
        // loadedSize.
        conn.setRequestProperty("Range", "bytes=4-")
        assertEquals(206, conn.responseCode)
        assertEquals("456789", conn.inputStream.bufferedReader().readText())
        assertEquals(6L, client.getTorrent("abc123").loadedSize)

        client.removeTorrent("abc123")
        assertTrue(client.listTorrents().isEmpty())
    }

    /** The engine's wall clock: Robolectric's clock does not move System.currentTimeMillis. */
    private fun lastActivityMinutesAgo(minutes: Long) =
        TorrServerManager::class.java.getDeclaredField("lastActivityMs").apply { isAccessible = true }
            .setLong(null, System.currentTimeMillis() - minutes * 60_000)

    /**
     * The service checks idleness on the main looper; the test relies on one check running in each
     * advanced minute. Active playback blocks the stop even after 10 idle minutes. With a 5-minute
     * limit, 4 idle minutes do not stop the service and 6 do. lastActivityMs is set by reflection
     * because looper time does not move the wall clock.
     */
    @Test
    fun serviceStopsEngineAfterIdleMinutes() = runBlocking {
        Prefs(app).idleStopMinutes = 5
        TorrServerManager.ensureStarted(app)
        val controller = Robolectric.buildService(TorrServerService::class.java).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        TorrServerManager.playbackActive = true
        lastActivityMinutesAgo(10)
        shadowOf(app.mainLooper).idleFor(Duration.ofMinutes(1))
        assertFalse(service.isStoppedBySelf)

        TorrServerManager.playbackActive = false
        lastActivityMinutesAgo(4)
        shadowOf(app.mainLooper).idleFor(Duration.ofMinutes(1))
        assertFalse(service.isStoppedBySelf)
        lastActivityMinutesAgo(6)
        shadowOf(app.mainLooper).idleFor(Duration.ofMinutes(1))
        assertTrue(service.isStoppedBySelf)
        controller.destroy()
        idleUntil { TorrServerManager.port == 0 } // the stopping thread is done
    }

    @Test
    fun stopStopsEngineAtOnce() = runBlocking {
        TorrServerManager.ensureStarted(app)
        // TorrServerService.stop goes through stopService. The engine then shuts down on another
        // thread, hence the port poll.
        TorrServerService.stop(app)
        assertEquals(TorrServerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        idleUntil { TorrServerManager.port == 0 } // the stopping thread is done
    }
}
