/*
 * Tests UpdateManager on a bare activity. It reads a JSON manifest, shows an update dialog when
 * android.ver_code is above the installed version, and on acceptance downloads android.download
 * through DownloadManager into tmp.apk in the external cache. When the download completes, it
 * opens the installer only if the archive's package name and signatures match the app's. Most
 * tests call parseData directly, so no network is involved.
 */
package com.zalbeto.util

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Looper
import com.zalbeto.TestServer
import com.zalbeto.acceptUpdate
import com.zalbeto.awaitDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val apk = File(activity.externalCacheDir, "tmp.apk")

    /**
     * ver_code 1 counts as the installed version and 2 as newer, as the tests below show.
     */
    private fun manifest(verCode: Int) =
        """{"android":{"download":"http://127.0.0.1/new.apk","ver_name":"二号","ver_code":$verCode}}"""

    private fun downloadManager() = shadowOf(activity.getSystemService(DownloadManager::class.java))

    @Test
    fun checkFetchesGbkManifestAndOffersHigherVersion() {
        // The body is served GBK-encoded, the charset the check must read it in.
        TestServer(manifest(2).toByteArray(charset("GBK"))).use { server ->
            UpdateManager(activity, server.url).start()
            val dialog = awaitDialog()
            // The check URL gets a numeric query appended, e.g. /update.json?12345, and is fetched
            // exactly once.
            assertTrue(server.requests.single().matches(Regex("/update\\.json\\?\\d+")))
            assertEquals("版本更新", shadowOf(dialog).title)
        }
    }

    @Test
    fun checkOffersNothingForSameVersionMissingFieldsOrBadJson() {
        // With a null check URL start fetches nothing, so only the parseData calls could raise a
        // dialog.
        val manager = UpdateManager(activity, null)
        manager.start()
        // Same version, missing download, missing ver_code and unparsable text must each be
        // ignored without throwing.
        manager.parseData(manifest(1))
        manager.parseData("""{"android":{"ver_code":2}}""")
        manager.parseData("""{"android":{"download":"http://127.0.0.1/new.apk"}}""")
        manager.parseData("not json")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun acceptedUpdateEnqueuesDownloadIntoFreshTmpApk() {
        // A stale tmp.apk must be deleted before the new download is enqueued into that path.
        apk.writeText("old")
        UpdateManager(activity, null).parseData(manifest(2))
        acceptUpdate(awaitDialog())
        assertFalse(apk.exists())
        val request = shadowOf(downloadManager().getRequest(0))
        assertEquals(Uri.parse("http://127.0.0.1/new.apk"), request.uri)
        // The description joins the dialog title and ver_name with one space.
        assertEquals(Uri.fromFile(apk), request.destination)
        assertEquals("版本更新 二号", request.description)
    }

    @Test
    fun downloadCompleteOpensInstallerOnlyForThisAppsSignedArchive() {
        // Gives the installed app a known signature for archives to be compared against.
        val signature = Signature("0102")
        val packageManager = shadowOf(activity.packageManager)
        packageManager.getInternalMutablePackageInfo(activity.packageName).signatures = arrayOf(signature)
        UpdateManager(activity, null).parseData(manifest(2))
        acceptUpdate(awaitDialog())
        // Marks download 0 successful so the completion handler goes on to inspect the archive.
        shadowOf(downloadManager().getRequest(0)).status = DownloadManager.STATUS_SUCCESSFUL

        // Fakes the downloaded archive's package info, broadcasts completion of download id 0 and
        // returns the activity started in response, or null.
        fun complete(packageName: String, vararg signatures: Signature): Intent? {
            val archive = PackageInfo()
            archive.packageName = packageName
            archive.signatures = arrayOf(*signatures)
            packageManager.setPackageArchiveInfo(apk.absolutePath, archive)
            activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(activity).nextStartedActivity
        }
        // Same package but a different signature must start nothing, as must a matching signature
        // on another package.
        assertNull(complete(activity.packageName, Signature("0303")))
        assertNull(complete("com.example.other", signature))
        val installer = complete(activity.packageName, signature)!!
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals(UpdateManager.MIME_APK, installer.type)
        // The archive reaches the installer through a content URI under the update path, typed
        // MIME_APK.
        assertEquals("content://com.zalbeto.app.fileprovider/update/tmp.apk", installer.data.toString())
    }
}
