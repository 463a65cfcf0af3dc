/*
 * Hosts a web app inside a WebView, which loads one fixed start URL and keeps navigation to a set
 * of https hosts inside the view. Other links and downloads go to external apps, and magnet links
 * go to the clipboard. A watchdog posted on each load works with the WebViewClient callbacks to
 * write timestamped lines into an in-memory log. A tappable diagnostic overlay shows that log when
 * the main page fails, times out or hits a TLS error. Two JavaScript interfaces let the page copy
 * text, open links, start the player, store a session token, install updates and close the app.
 */
package com.lorridor.app

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lorridor.app.data.Prefs
import com.lorridor.app.player.PlayerActivity
import com.lorridor.app.update.UpdateInstaller

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    companion object {
        private const val BASE_URL = "https://203.0.113.10.nip.io/kinohelper/"
        /**
         * How long the main page has to finish before the watchdog checks pageFinished.
         */
        private const val WATCHDOG_MS = 12_000L
        private const val REQ_NOTIFICATIONS = 1001
    }

    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var diag: TextView
    private var exitDialog: AlertDialog? = null

    /**
     * Only the overlay's click handler clears this, so pull-to-refresh reloads append to the same
     * log.
     */
    private val log = StringBuilder()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Cleared by load() and set by onPageFinished or by restoring state; the watchdog reads it.
     */
    private var pageFinished = false
    /**
     * Lazy, so UpdateInstaller is created only when the page first asks for an install.
     */
    private val updater by lazy { UpdateInstaller(this) }

    /**
     * Runs on the main looper WATCHDOG_MS after load(); with 12_000 ms the message reads 12 s
     * through integer division. It does nothing if onPageFinished has fired in the meantime.
     */
    private val watchdog = Runnable {
        if (!pageFinished) {
            logLine("ТАЙМАУТ: страница не догрузилась за ${WATCHDOG_MS / 1000} c")
            showDiag()
        }
    }

    private fun logLine(msg: String) {
        // Locale.US keeps the digits ASCII; the time comes from the device's default time zone.
        val ts = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        log.append("[$ts] ").append(msg).append('\n')
    }

    private fun showDiag() {
        // The overlay text embeds the whole log so far, and the refresh spinner is stopped.
        diag.text = "Не удалось открыть приложение\n\nURL: $BASE_URL\n\nЖурнал:\n$log\nНажмите здесь, чтобы повторить."
        diag.visibility = View.VISIBLE
        swipeRefresh.isRefreshing = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        swipeRefresh = findViewById(R.id.swipeRefresh)
        webView = findViewById(R.id.webView)
        diag = findViewById(R.id.diag)
        // Each retry starts with an empty log because the log is cleared before load().
        diag.setOnClickListener {
            diag.visibility = View.GONE
            log.setLength(0)
            load()
        }

        // Белый фон до загрузки страницы
        webView.setBackgroundColor(Color.WHITE)

        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)
            // Plain http subresources on the https page are blocked.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Appends a marker to the default agent rather than replacing it.
            userAgentString = "$userAgentString LorriDorApp/1.0"
        }

        // Registered before load() so both objects are present for the first page's scripts.
        webView.addJavascriptInterface(WebAppInterface(), "AndroidApp")
        webView.addJavascriptInterface(AndroidBridge(), "AndroidBridge")
        requestNotificationPermission()

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                val url = request.url.toString()
                // Свои хосты остаются в WebView, остальное открывается снаружи
                return if (isInternalHost(request.url)) {
                    // Returning false lets the WebView load the URL itself; returning true means
                    // the app handled it.
                    false
                } else {
                    openExternal(url)
                    true
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                logLine("Загрузка началась")
                swipeRefresh.isRefreshing = true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // This marks only that the callback arrived, which also cancels the pending
                // watchdog.
                pageFinished = true
                handler.removeCallbacks(watchdog)
                logLine("Загрузка завершена")
                swipeRefresh.isRefreshing = false
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                super.onReceivedError(view, request, error)
                // Subresource errors are only logged; only main-frame errors cancel the watchdog
                // and show the overlay.
                val scope = if (request?.isForMainFrame == true) "страница" else "ресурс"
                logLine("Ошибка ($scope) ${error?.errorCode}: ${error?.description} — ${request?.url}")
                if (request?.isForMainFrame == true) {
                    handler.removeCallbacks(watchdog)
                    showDiag()
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                response: WebResourceResponse?,
            ) {
                super.onReceivedHttpError(view, request, response)
                // HTTP status errors are only logged, even for the main frame, so an error page is
                // displayed normally.
                logLine("HTTP ${response?.statusCode} — ${request?.url}")
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?,
            ) {
                logLine("SSL-ошибка ${error?.primaryError} — соединение отклонено")
                // cancel() refuses the connection. The watchdog stays posted, so if the page never
                // finishes it later adds a timeout line and redraws the overlay.
                handler?.cancel()
                showDiag()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                // Only ERROR-level console messages reach the log; returning true marks every
                // message as handled.
                if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR) logLine("JS: ${m.message()} (стр. ${m.lineNumber()})")
                return true
            }
        }

        // Pull-to-refresh reloads the start URL, not the current page.
        swipeRefresh.setOnRefreshListener { load() }

        // Magnet-ссылки копируются, остальные загрузки открываются снаружи
        webView.setDownloadListener { url, _, _, _, _ ->
            if (url.startsWith("magnet:")) {
                copyToClipboard(url)
                toast("Magnet скопирован")
            } else {
                openExternal(url)
            }
        }

        // After recreation the history is restored instead of reloaded. Because no watchdog is
        // posted and pageFinished is true, a restored page cannot raise the timeout overlay.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
            pageFinished = true
        } else {
            load()
        }
    }

    private fun isInternalHost(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme != "https") return false
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        return host == "site.example" || host.endsWith(".site.example")
                || host == "203.0.113.10"
                || host == Uri.parse(BASE_URL).host?.lowercase(Locale.ROOT)
    }

    private fun load() {
        pageFinished = false
        // Removing before posting keeps at most one watchdog pending, so repeated loads restart
        // the timeout window.
        handler.removeCallbacks(watchdog)
        handler.postDelayed(watchdog, WATCHDOG_MS)
        webView.loadUrl(BASE_URL)
    }

    private fun openExternal(url: String) {
        try {
            // Any exception here, including having no app for the URI, falls to the catch below.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            // Magnet links still reach the user through the clipboard when nothing can open them.
            if (url.startsWith("magnet:")) {
                copyToClipboard(url)
                toast("Нет торрент-клиента — magnet скопирован")
            } else {
                toast("Нечем открыть ссылку")
            }
        }
    }

    /**
     * Wrapped in runOnUiThread because bridge methods are called on a WebView background thread.
     */
    private fun toast(msg: String) = runOnUiThread {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with restoreState in onCreate.
        webView.saveState(outState)
    }

    override fun onDestroy() {
        // Removes the pending watchdog so it cannot touch views after destruction, and dismisses
        // any open dialog with the window.
        handler.removeCallbacks(watchdog)
        exitDialog?.dismiss()
        exitDialog = null
        super.onDestroy()
    }

    @Deprecated("Use onBackPressedDispatcher")
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            confirmExit()
        }
    }

    private fun confirmExit() {
        // Prevents stacking dialogs on repeated back presses.
        if (exitDialog?.isShowing == true) return

        // The script yields true only if the page defines __showExitPanel and it returns something
        // truthy, and any exception yields false. The callback receives the JSON-encoded result,
        // so anything other than the string "true" opens the native dialog.
        webView.evaluateJavascript(
            "(function(){try{return !!(window.__showExitPanel&&window.__showExitPanel())}catch(e){return false}})()",
        ) { result ->
            if (result != "true") nativeConfirmExit()
        }
    }

    private fun nativeConfirmExit() {
        if (exitDialog?.isShowing == true) return

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.exit_title)
            .setMessage(R.string.exit_msg)
            .setNegativeButton(R.string.exit_stay, null)
            .setPositiveButton(R.string.exit_yes) { _, _ -> finish() }
            .create()
        exitDialog = dialog
        dialog.show()
        // Default focus goes to the stay button rather than exit.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.requestFocus()
    }

    inner class WebAppInterface {
        @JavascriptInterface
        fun copyToClipboard(text: String) {
            // The qualified call reaches the activity's private method instead of recursing into
            // this one.
            this@MainActivity.copyToClipboard(text)
            // toast switches to the UI thread itself, while the clipboard write runs on the bridge
            // thread.
            toast("Скопировано!")
        }

        @JavascriptInterface
        fun openExternal(url: String) {
            // The activity start is posted to the UI thread.
            runOnUiThread { this@MainActivity.openExternal(url) }
        }
    }

    /**
     * Глубокий bridge для нашего WebView: позволяет JS вызывать нативные
     * функции (запуск плеера, управление сессией). Подключается как
     * window.AndroidBridge.
     */
    inner class AndroidBridge {
        /**
         * The overload for pages that pass no ref forwards an empty string as the ref.
         */
        @JavascriptInterface
        fun playMagnet(magnet: String, title: String) = playMagnet(magnet, title, "")

        @JavascriptInterface
        fun playMagnet(magnet: String, title: String, ref: String) {
            // A blank magnet is ignored silently.
            if (magnet.isBlank()) return
            runOnUiThread {
                startActivity(PlayerActivity.intent(this@MainActivity, magnet, title, ref))
            }
        }

        @JavascriptInterface
        fun setSession(token: String) {
            // Writes through a new Prefs instance, and getSession reads the same property back.
            Prefs(this@MainActivity).sessionToken = token
        }

        @JavascriptInterface
        fun getSession(): String = Prefs(this@MainActivity).sessionToken

        /** Версия приложения. */
        @JavascriptInterface
        fun getAppVersion(): String = "1.9.5"

        /** Закрыть приложение из web. */
        @JavascriptInterface
        fun exitApp() { runOnUiThread { finish() } }

        /** Запускает обновление по URL. Пустой URL и URL не со своих хостов по https игнорируются. */
        @JavascriptInterface
        fun installUpdate(url: String) {
            // Uses the same host check as navigation, so only https URLs on the listed hosts reach
            // the updater.
            if (url.isBlank() || !isInternalHost(Uri.parse(url))) return
            runOnUiThread { updater.start(url) }
        }

        /** Открыть Activity «Настройки». */
        @JavascriptInterface
        fun openSettings() {
            runOnUiThread {
                startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
            }
        }
    }

    private fun requestNotificationPermission() {
        // The runtime notification permission exists only from API 33 (TIRAMISU).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFICATIONS,
            )
        }
    }

    private fun copyToClipboard(text: String) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Every copy is labelled "magnet", including text sent through the page's copyToClipboard.
        cm.setPrimaryClip(ClipData.newPlainText("magnet", text))
    }
}
