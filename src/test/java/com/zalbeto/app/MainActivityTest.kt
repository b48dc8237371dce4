/*
 * Runs MainActivity under Robolectric against a local server whose manifest offers ver_code 2. It
 * checks that the home page loads, that an update is offered, and that accepting it leaves a
 * receiver that destroying the activity removes.
 */
package com.zalbeto.app

import android.app.DownloadManager
import android.view.ViewGroup
import com.zalbeto.TestServer
import com.zalbeto.acceptUpdate
import com.zalbeto.app.view.WebView
import com.zalbeto.awaitDialog
import com.zalbeto.launchMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * True while any receiver registered on the application listens for DownloadManager's
     * completion broadcast.
     */
    private fun hasDownloadReceiver() = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
        .any { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) }

    @Test
    fun startShowsHomePageOffersUpdateAndReleasesOnDestroy() {
        TestServer("""{"android":{"download":"http://127.0.0.1/a.apk","ver_code":2}}""".toByteArray()).use { server ->
            val controller = launchMainActivity(server.url)
            val view = controller.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
            // The activity loads whatever HOME_URL meta-data holds, so this address is what the
            // test manifest supplies.
            assertEquals("http://localhost:8080/", shadowOf(view as WebView).lastLoadedUrl)

            acceptUpdate(awaitDialog())
            assertTrue(hasDownloadReceiver())
            // Destroy must undo the receiver registration that accepting the update made.
            controller.destroy()
            assertFalse(hasDownloadReceiver())
        }
    }
}
