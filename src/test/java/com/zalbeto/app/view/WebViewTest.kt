/*
 * Checks, through Robolectric's shadow, the WebView that MainActivity installs. Its WebViewClient
 * loads web links in the view, hands other schemes to other apps and cancels on SSL errors. Its
 * download listener hands files to other apps, and its dopa_app JavaScript bridge opens or shares
 * URLs. The fields build a fresh activity for every test, so no state carries from one test to the
 * next.
 */
package com.zalbeto.app.view

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import com.zalbeto.launchMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    private val home = "http://localhost:8080/"
    /**
     * An empty CHECK_URL is passed because these tests need no update manifest.
     */
    private val activity = launchMainActivity("").get()
    private val view = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    private val shadow = shadowOf(view)
    private val bridge = shadow.getJavascriptInterface("dopa_app") as WebView.JsInterface

    /**
     * Takes the next activity the app started and requires a VIEW intent for exactly url, with the
     * FLAG_ACTIVITY_NEW_TASK bit set.
     */
    private fun assertHandedToOtherApps(url: String) {
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(url), intent.data)
        assertNotEquals(0, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun webLinkLoadsInViewWithCurrentPageAsReferer() {
        // True means the client handled the link itself, here by loading it with the page shown so
        // far, home, sent as the referer header.
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(view, "https://example.com/a"))
        assertEquals("https://example.com/a", shadow.lastLoadedUrl)
        assertEquals(home, shadow.lastAdditionalHttpHeaders["referer"])
    }

    @Test
    fun appLinkIsHandedToOtherAppsAndNotLoaded() {
        // A non-web scheme goes out as an intent, and lastLoadedUrl staying at home shows the view
        // did not navigate.
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(view, "myapp://open/1"))
        assertHandedToOtherApps("myapp://open/1")
        assertEquals(home, shadow.lastLoadedUrl)
    }

    @Test
    fun sslErrorCancelsTheLoad() {
        val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
        // The error is null, so cancelling must not depend on what the error says.
        shadow.webViewClient.onReceivedSslError(view, handler, null)
        assertTrue(shadowOf(handler).wasCancelCalled())
    }

    @Test
    fun downloadIsHandedToOtherApps() {
        // Only the url matters here; user agent, content disposition, MIME type and length are not
        // used for the handoff.
        shadow.downloadListener.onDownloadStart("https://example.com/f.zip", "", "", "application/zip", 1)
        assertHandedToOtherApps("https://example.com/f.zip")
    }

    @Test
    fun openjdShowsUrlInViewWhenNoJdApp() {
        // KeplerApiManager answers every url with status 3, and the bridge then shows the url in
        // the view; idling the main looper lets that load run before the check.
        bridge.openjd("https://item.example.com/1.html")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://item.example.com/1.html", shadow.lastLoadedUrl)
    }

    @Test
    fun shareOffersUrlToOtherApps() {
        // The url is shared as an ACTION_SEND text intent wrapped in a chooser.
        bridge.share("https://example.com/s")
        val chooser = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://example.com/s", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
