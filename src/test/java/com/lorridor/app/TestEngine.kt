package com.lorridor.app

import android.app.Application
import android.content.Intent
import android.os.Looper
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/** The first ACTION_VIEW that [app] starts, while background threads do their part. */
fun startedView(app: Application): Intent {
    val started = mutableListOf<Intent>()
    idleUntil { started.addAll(generateSequence { shadowOf(app).nextStartedActivity }); started.any { it.action == Intent.ACTION_VIEW } }
    return started.first { it.action == Intent.ACTION_VIEW }
}

/** The backend's and site's hosts (api.example, backend.example, site.example: see the hosts file) served on 127.0.0.1:443. */
fun backend(vararg routes: Pair<String, String>): MockWebServer {
    val cert = HeldCertificate.Builder()
        .addSubjectAlternativeName("api.example").addSubjectAlternativeName("backend.example")
        .addSubjectAlternativeName("site.example").build()
    val tls = HandshakeCertificates.Builder().heldCertificate(cert).addTrustedCertificate(cert.certificate).build()
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.sslSocketFactory())
    return MockWebServer().apply {
        useHttps(tls.sslSocketFactory(), false)
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                routes.firstOrNull { request.path!!.startsWith(it.first) }
                    ?.let { MockResponse().setBody(it.second) } ?: MockResponse().setResponseCode(404)
        }
        start(443)
    }
}

/** The next request to [path], with its body. */
fun MockWebServer.next(path: String): RecordedRequest =
    generateSequence { takeRequest(20, TimeUnit.SECONDS) }.first { it.path!!.startsWith(path) }
