package com.lorridor.app

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorridor.app.player.PlayerActivity
import android.net.http.SslCertificate
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

private const val BASE_URL = "https://203.0.113.10.nip.io/kinohelper/"

/** MainActivity as the manifest's launcher starts it. */
fun launchApp(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
}

fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = launchApp()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val web = shadowOf(webView)
    private val diag = activity.findViewById<TextView>(R.id.diag)
    private val app = shadowOf(activity.application)

    private fun bridge() = web.getJavascriptInterface("AndroidBridge") as MainActivity.AndroidBridge
    private fun clip() = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun opensSiteWithBridges() {
        assertEquals(BASE_URL, web.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith("LorriDorApp/1.0"))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        assertNotNull(web.getJavascriptInterface("AndroidApp"))
        assertNotNull(web.getJavascriptInterface("AndroidBridge"))
        assertEquals(View.GONE, diag.visibility)
    }

    @Test
    fun loadFailuresShowDiagAndRetry() {
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(12))
        assertEquals(View.VISIBLE, diag.visibility)
        assertTrue(diag.text.contains("ТАЙМАУТ"))

        webView.loadUrl("about:blank")
        web.performSuccessfulPageLoadClientCallbacks()
        diag.performClick()
        assertEquals(View.GONE, diag.visibility)
        assertEquals(BASE_URL, web.lastLoadedUrl)
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(13))
        assertEquals(View.GONE, diag.visibility)

        web.webViewClient.onReceivedError(webView, request(BASE_URL), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        assertEquals(View.VISIBLE, diag.visibility)
        assertTrue(diag.text.contains("Ошибка (страница) -2: net::ERR_NAME_NOT_RESOLVED"))
        diag.performClick()
        web.webViewClient.onReceivedSslError(webView, null, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, BASE_URL))
        assertEquals(View.VISIBLE, diag.visibility)
        assertTrue(diag.text.contains("SSL-ошибка 3"))

        webView.loadUrl("about:blank")
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(BASE_URL, web.lastLoadedUrl)
    }

    @Test
    fun ownLinksStayOthersAndDownloadsOpenOutside() {
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(webView, request("https://m.site.example/a")))
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, request("https://other.example/b")))
        val view = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://other.example/b", view.dataString)
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, request("http://m.site.example/a")))
        assertEquals("http://m.site.example/a", app.nextStartedActivity.dataString)

        web.downloadListener.onDownloadStart("magnet:?xt=urn:btih:abc", "", "", "", 0)
        assertEquals("magnet:?xt=urn:btih:abc", clip())
        assertEquals("Magnet скопирован", ShadowToast.getTextOfLatestToast())
        web.downloadListener.onDownloadStart("https://cdn.example/file.zip", "", "", "", 0)
        assertEquals("https://cdn.example/file.zip", app.nextStartedActivity.dataString)

        app.checkActivities(true)
        (web.getJavascriptInterface("AndroidApp") as MainActivity.WebAppInterface).openExternal("magnet:?xt=urn:btih:def")
        assertEquals("magnet:?xt=urn:btih:def", clip())
        assertEquals("Нет торрент-клиента — magnet скопирован", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bridgeCalls() {
        val appApi = web.getJavascriptInterface("AndroidApp") as MainActivity.WebAppInterface
        appApi.copyToClipboard("текст")
        assertEquals("текст", clip())
        appApi.openExternal("https://other.example/")
        assertEquals("https://other.example/", app.nextStartedActivity.dataString)

        bridge().setSession("tok-1")
        assertEquals("tok-1", (shadowOf(launchApp().findViewById<WebView>(R.id.webView))
            .getJavascriptInterface("AndroidBridge") as MainActivity.AndroidBridge).getSession())
        assertEquals("1.9.5", bridge().getAppVersion())

        app.clearNextStartedActivities()
        bridge().playMagnet(" ", "Фильм", "r1")
        assertNull(app.nextStartedActivity)
        bridge().playMagnet("magnet:?xt=urn:btih:abc", "Фильм", "r1")
        val play = app.nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertEquals("magnet:?xt=urn:btih:abc", play.getStringExtra("magnet"))
        assertEquals("Фильм", play.getStringExtra("title"))
        assertEquals("r1", play.getStringExtra("ref"))
        bridge().openSettings()
        assertEquals(SettingsActivity::class.java.name, app.nextStartedActivity.component!!.className)

        bridge().installUpdate("")
        assertNull(app.nextStartedActivity)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false) // kept across tests
        bridge().installUpdate("https://other.example/app.apk")
        bridge().installUpdate("http://site.example/app.apk")
        assertNull(app.nextStartedActivity)
        bridge().installUpdate("https://site.example/app.apk") // may not install yet: system screen
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app.nextStartedActivity.action)

        bridge().exitApp()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backGoesBackThenAsksToExit() {
        web.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)

        web.setCanGoBack(false)
        activity.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertNull(ShadowDialog.getLatestDialog())
        activity.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(activity.mainLooper).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun asksForNotifications() {
        val asked = shadowOf(activity as Activity).lastRequestedPermission
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in asked.requestedPermissions)
    }
}
