package com.lorridor.app

import android.app.Application
import android.os.Looper
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app with the engine's stand-in installed where Android's installer puts native libraries. */
fun appWithEngine(): Application = RuntimeEnvironment.getApplication().apply {
    applicationInfo.nativeLibraryDir = File("stubs/torrserver").absolutePath
}

/** Places a torrent's files where the stand-in serves them from. */
fun torrentFiles(app: Application, hash: String, vararg files: Pair<String, ByteArray>) {
    files.forEach { (name, bytes) ->
        File(app.filesDir, "torrserver/$hash/$name").apply { parentFile!!.mkdirs() }.writeBytes(bytes)
    }
}

/** Runs the main looper until [done], while background threads do their part. */
fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (!done()) {
        check(System.nanoTime() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
