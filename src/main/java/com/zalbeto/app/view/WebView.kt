/*
 * A WebView subclass that configures itself when constructed and sends every in-page navigation
 * through one routing method. That method loads http(s) URLs in this view with the current page as
 * referer. Other URLs that contain "//" go to other apps through a VIEW intent. Downloads also go
 * out as VIEW intents. Pages get a JavaScript bridge named "dopa_app" whose openjd callback posts
 * a load back onto this view.
 */
package com.zalbeto.app.view

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import com.kepler.jd.Listener.OpenAppAction
import com.kepler.jd.login.KeplerApiManager
import com.kepler.jd.sdk.bean.KeplerAttachParameter

/**
 * Each of the four constructors calls initConfig after super, so every instance gets the same
 * settings, clients, download handling and bridge, however it is inflated.
 */
class WebView : android.webkit.WebView {
    constructor(context: Context?) : super(context) {
        initConfig()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initConfig()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initConfig()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int, privateBrowsing: Boolean) : super(
        context,
        attrs,
        defStyle,
        privateBrowsing
    ) {
        initConfig()
    }

    private fun initConfig() {
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.useWideViewPort = true
        // Pages loaded from file URLs may not read other files or cross-origin content, even
        // though allowFileAccess above is on.
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        // Both overrides return true, so the WebView never follows a link on its own; the private
        // loadUrl below decides where it goes.
        webViewClient = object : WebViewClient() {
            // Platforms from API 21 call this request-based overload; older ones call the String
            // overload below.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, request: WebResourceRequest?): Boolean {
                loadUrl(view, request?.url?.toString())
                return true
            }

            override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, url: String?): Boolean {
                loadUrl(view, url)
                return true
            }

            // Cancelling stops any page with a certificate error from loading, and the user gets
            // no prompt.
            override fun onReceivedSslError(view: android.webkit.WebView?, handler: SslErrorHandler?, error: SslError?) {
                Log.e("123", error?.toString())
                handler?.cancel()
            }
        }
        webChromeClient = object : WebChromeClient() {

        }
        // Nothing is saved here; the download URL goes out as a VIEW intent. NEW_TASK lets it
        // start from a non-Activity context, and any failure, such as having no handler, is
        // ignored.
        setDownloadListener(object : DownloadListener {
            override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
                if (context != null) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    } catch (e: Exception) {

                    }
                }
            }
        })
        addJavascriptInterface(JsInterface(), "dopa_app")
    }

    private fun loadUrl(v: android.webkit.WebView?, url: String?) {
        Log.d("123", "load url : $url")
        if (v == null || url == null) return
        // Non-web schemes (e.g. app links) are handed to other apps
        if (!url.startsWith("http") && url.contains("//")) {
            try {
                val uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: Exception) {
            }
            return
        }
        // The referer is the URL of the page the navigation started from.
        val referer: String = v.url
        v.loadUrl(url, mutableMapOf(Pair("referer", referer)))
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    /**
     * The platform calls these methods off the UI thread, which is why openjd posts before it
     * touches the view.
     */
    inner class JsInterface {
        @JavascriptInterface
        fun share(url: String?) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, url)
            val chooser = Intent.createChooser(intent, null)
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        }

        @JavascriptInterface
        fun openjd(url: String?) {
            KeplerApiManager.getWebViewService().openAppWebViewPage(
                context,
                url,
                KeplerAttachParameter(),
                object : OpenAppAction {
                    override fun onStatus(status: Int, url: String?) {
                        // Only status 3 leads to a load. Inside post, loadUrl(url) is the
                        // WebView's own public method, called with the callback's url, so the
                        // scheme routing above is skipped.
                        if (status == 3) {
                            post(Runnable {
                                loadUrl(url)
                            })
                        }
                    }
                })
        }
    }
}
