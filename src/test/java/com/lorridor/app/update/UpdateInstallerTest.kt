/*
 * Checks AndroidBridge.installUpdate. The APK is downloaded from the HTTPS backend, and an
 * ACTION_VIEW Intent with the package-archive type hands it to the installer through a content URI
 * that reads back the exact bytes. A path with no route gets a 404, which shows up as a toast.
 */
package com.lorridor.app.update

import android.webkit.WebView
import com.lorridor.app.MainActivity
import com.lorridor.app.R
import com.lorridor.app.backend
import com.lorridor.app.idleUntil
import com.lorridor.app.launchApp
import com.lorridor.app.startedView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateInstallerTest {
    @Test
    fun downloadedApkReachesInstallerAndFailureIsShown() {
        // A 4,000-byte body, compared byte for byte through the content resolver.
        val apk = "PK update ".repeat(400)
        val server = backend("/app.apk" to apk)
        val main = launchApp()
        // Install requests are allowed before the call, so the flow can reach the installer
        // Intent.
        shadowOf(main.packageManager).setCanRequestPackageInstalls(true)
        val bridge = shadowOf(main.findViewById<WebView>(R.id.webView))
            .getJavascriptInterface("AndroidBridge") as MainActivity.AndroidBridge
        bridge.installUpdate("https://site.example/app.apk")
        assertEquals("Загрузка обновления…", ShadowToast.getTextOfLatestToast())
        val install = startedView(main.application)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertArrayEquals(apk.toByteArray(), main.contentResolver.openInputStream(install.data!!)!!.readBytes())

        // No route matches this path, so the server answers 404 and the toast reports the status
        // code.
        bridge.installUpdate("https://site.example/broken.apk")
        idleUntil { ShadowToast.getTextOfLatestToast() == "Не удалось скачать обновление: HTTP 404" }
        server.shutdown()
    }
}
