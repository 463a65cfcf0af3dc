/*
 * Runs one TorrServer child process for the whole app. `ensureStarted` holds a mutex and reuses
 * the current client if it still answers `echo`. Otherwise it stops any old process, launches the
 * binary on a free local port and drains its output into a short log tail. It then polls `echo`
 * until the server answers or the timeout passes. `stop` and each failed start go through
 * `stopLocked`, which clears the process, client, port and playback flag together.
 */
package com.lorridor.app.torrserver

import android.content.Context
import com.lorridor.app.data.Prefs
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Lifecycle of the embedded TorrServer (libtorrserver.so, executed from the
 * app's native library dir).
 */
object TorrServerManager {

    /**
     * Serializes starts and stops so two callers can never launch two processes or tear one down
     * mid-start.
     */
    private val mutex = Mutex()

    @Volatile private var process: Process? = null

    @Volatile var client: TorrServerClient? = null
        private set

    @Volatile var port = 0
        private set

    @Volatile var lastActivityMs = 0L
        private set
    private const val FIRST_PORT = 8090
    private const val PORT_ATTEMPTS = 20

    /** Last lines of server output, surfaced when starting fails. */
    @Volatile private var logTail = ArrayDeque<String>()
    private const val STARTUP_TIMEOUT_MS = 40_000L

    /** True while a stream is playing; cleared when the engine stops. */
    @Volatile var playbackActive = false

    /** Records the time of the latest use of the server. */
    fun noteActivity() {
        lastActivityMs = System.currentTimeMillis()
    }

    fun isRunning(): Boolean {
        val p = process ?: return false
        // The client is set only after the server answered and settings were sent, so a process
        // that is still booting counts as not running.
        return p.isAlive && client != null
    }

    /**
     * Starts (or reuses) TorrServer and applies our storage settings.
     */
    suspend fun ensureStarted(
        ctx: Context,
    ): TorrServerClient = mutex.withLock {
        noteActivity()
        withContext(Dispatchers.IO) {
            val existing = client
            // Reuse also requires a live `echo`, so a process that is alive but unresponsive is
            // replaced.
            if (existing != null && isRunning() && existing.echo()) {
                return@withContext existing
            }
            // Clears any stale or dead process before launching a new one.
            stopLocked()

            val appCtx = ctx.applicationContext
            val binary = File(appCtx.applicationInfo.nativeLibraryDir, "libtorrserver.so")
            if (!binary.exists()) {
                throw TorrServerException(
                    "Встроенный TorrServer не найден. Скорее всего скачан APK для другой архитектуры — " +
                        "попробуйте универсальную сборку."
                )
            }
            val dataDir = File(appCtx.filesDir, "torrserver").apply { mkdirs() }
            val cacheDir = File(appCtx.cacheDir, "torrcache").apply { mkdirs() }
            val logFile = File(appCtx.cacheDir, "torrserver.log")

            val chosenPort = findFreePort()
                ?: throw TorrServerException("Не нашлось свободного порта для TorrServer")

            val proc = try {
                ProcessBuilder(
                    binary.absolutePath,
                    "--port", chosenPort.toString(),
                    "--path", dataDir.absolutePath,
                    "--logpath", logFile.absolutePath,
                    "--ip", "127.0.0.1",
                ).redirectErrorStream(true).start()
            } catch (e: Exception) {
                throw TorrServerException("TorrServer не запустился: ${e.message}")
            }
            process = proc
            port = chosenPort
            // Each launch starts with an empty tail, so error messages show only lines from this
            // process.
            logTail = ArrayDeque()
            // The output pipe must be read continuously, or the child can block once the pipe
            // buffer fills.
            drainOutput(proc)

            val c = TorrServerClient(chosenPort)
            val deadline = System.currentTimeMillis() + STARTUP_TIMEOUT_MS
            // Polling every 300 ms gives roughly 133 attempts within the 40 second window.
            while (System.currentTimeMillis() < deadline) {
                // A process that exits early fails at once instead of waiting out the timeout.
                if (!proc.isAlive) {
                    throw TorrServerException("TorrServer завершился при старте. ${lastLogLines()}")
                }
                if (c.echo()) {
                    applySettings(appCtx, c, cacheDir)
                    client = c
                    noteActivity()
                    return@withContext c
                }
                delay(300)
            }
            stopLocked()
            throw TorrServerException("TorrServer не ответил за 40 секунд. ${lastLogLines()}")
        }
    }

    private fun applySettings(ctx: Context, c: TorrServerClient, cacheDir: File) {
        val prefs = Prefs(ctx)
        // Failures here are swallowed, so the server is returned even with default settings.
        runCatching { c.applySettings(prefs.cacheSizeMb, cacheDir.absolutePath, prefs.removeTorrentOnExit) }
    }

    /** Stops the engine, after any start in progress. Not for the main thread. */
    fun stop() {
        // Blocks the calling thread until any in-progress start releases the mutex.
        runBlocking { mutex.withLock { stopLocked() } }
    }

    private fun stopLocked() {
        runCatching { client?.shutdown() }
        val p = process
        if (p != null) {
            // Asks politely first, waits 700 ms, then kills forcibly if the process is still
            // alive.
            runCatching { p.destroy() }
            // Give it a moment, then make sure it's gone.
            runCatching {
                if (p.isAlive) {
                    Thread.sleep(700)
                    if (p.isAlive) p.destroyForcibly()
                }
            }
        }
        process = null
        client = null
        port = 0
        playbackActive = false
    }

    private fun findFreePort(): Int? {
        // Tries ports 8090 through 8109 in order. A port counts as free when a `ServerSocket` can
        // bind to it, and the socket is closed again at once.
        for (p in FIRST_PORT until FIRST_PORT + PORT_ATTEMPTS) {
            val free = runCatching {
                ServerSocket(p).use { true }
            }.getOrDefault(false)
            if (free) return p
        }
        return null
    }

    private fun drainOutput(proc: Process) {
        Thread {
            runCatching {
                proc.inputStream.bufferedReader().forEachLine { line ->
                    synchronized(logTail) {
                        logTail.addLast(line)
                        // Keeps at most 25 lines: on the 26th line the oldest is dropped.
                        if (logTail.size > 25) logTail.removeFirst()
                    }
                }
            }
        }.apply { isDaemon = true }.start()
    }

    private fun lastLogLines(): String = synchronized(logTail) {
        // Joins the last four lines with " | " and cuts the result to 300 characters for the error
        // message.
        logTail.takeLast(4).joinToString(" | ").take(300)
    }
}
