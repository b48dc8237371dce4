/*
 * Shows the page named by the manifest's HOME_URL meta-data in the app's WebView and runs an
 * UpdateManager from creation until destruction.
 */
package com.zalbeto.app

import android.app.Activity
import android.os.Bundle
import com.zalbeto.app.view.WebView
import com.zalbeto.util.AppUtils
import com.zalbeto.util.UpdateManager

class MainActivity : Activity() {
    private var updateManager: UpdateManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        webView.loadUrl(AppUtils.getMeta(this, "HOME_URL", null))
        updateManager = UpdateManager(this)
        updateManager?.start()
    }

    override fun onDestroy() {
        // The manager is released before super.onDestroy, which MainActivityTest checks by finding
        // no download-complete receiver left registered.
        updateManager?.release()
        super.onDestroy()
    }
}
