package com.lorridor.app

import android.webkit.WebView
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app in its host, Robolectric, as the launcher does, and prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = appWithEngine()
        val main = launchApp()
        val web = main.findViewById<WebView>(R.id.webView)
        println("== ${main.title}: WebView opens ${shadowOf(web).lastLoadedUrl}")
        println("   user agent: ${web.settings.userAgentString}")
        println("   engine: ${app.applicationInfo.nativeLibraryDir}/libtorrserver.so")
        shadowOf(main.mainLooper).idleFor(Duration.ofSeconds(12))
        println("== 12 s on, with no page loaded in this host, the screen shows:\n${main.findViewById<TextView>(R.id.diag).text}")
    }
}
