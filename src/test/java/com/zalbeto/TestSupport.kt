package com.zalbeto

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.zalbeto.app.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.net.InetSocketAddress

/** Serves body on 127.0.0.1 at a free port and records the request URIs. */
class TestServer(body: ByteArray) : AutoCloseable {
    val requests = java.util.concurrent.CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests.add(exchange.requestURI.toString())
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/update.json"

    override fun close() = server.stop(0)
}

/** Starts the app as its launcher does, with the CHECK_URL setting pointed at checkUrl. */
fun launchMainActivity(checkUrl: String): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        .applicationInfo!!.metaData.putString("CHECK_URL", checkUrl)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Runs the main looper until the update dialog that a worker thread posts is shown. */
fun awaitDialog(): AlertDialog {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowAlertDialog.getLatestAlertDialog()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("no update dialog")
}

/** Clicks "马上更新" on the update dialog; the dialog hands the click on through the main looper. */
fun acceptUpdate(dialog: AlertDialog) {
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
