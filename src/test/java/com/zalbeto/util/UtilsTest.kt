/*
 * Tests HttpUtils.download, which fetches a URL, writes the body to a file path and reports
 * onStart, onProgress and then onSuccess or onError to a callback. It also tests
 * StringUtils.isEmpty.
 */
package com.zalbeto.util

import com.zalbeto.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class UtilsTest {
    /**
     * Callbacks are queued, and next waits up to 10 seconds for each one, so events that arrive
     * from another thread are still caught in order.
     */
    private val events = LinkedBlockingQueue<String>()
    private val callback = object : HttpUtils.HttpCallback {
        override fun onStart() { events.add("start") }
        override fun onProgress(current: Long, total: Long) { events.add("progress $current/$total") }
        override fun onSuccess(data: ByteArray) { events.add("success ${String(data)}") }
        override fun onError(code: Int, msg: String?) { events.add("error") }
    }

    private fun next() = events.poll(10, TimeUnit.SECONDS)

    @Test
    fun downloadWritesBodyThenReportsSuccess() {
        val file = File.createTempFile("body", ".txt")
        TestServer("hello".toByteArray()).use { server ->
            HttpUtils.download(server.url, file.path, callback)
            // A 5-byte body yields one progress event at 5 of 5, then success with the body.
            assertEquals(listOf("start", "progress 5/5", "success hello"), listOf(next(), next(), next()))
        }
        assertEquals("hello", file.readText())
    }

    @Test
    fun downloadReportsUnreachableUrlAndIgnoresNullUrl() {
        // A null URL must report nothing, while the closed server's URL reports start then error;
        // the final check shows no further events arrived.
        HttpUtils.download(null, null, callback)
        val closed = TestServer(ByteArray(0)).apply { close() }
        HttpUtils.download(closed.url, null, callback)
        assertEquals(listOf("start", "error"), listOf(next(), next()))
        assertTrue(events.isEmpty())
    }

    @Test
    fun isEmptyCountsOnlyNullAndEmptyString() {
        assertTrue(StringUtils.isEmpty(null))
        assertTrue(StringUtils.isEmpty(""))
        // A single space is not empty, since only null and "" count.
        assertFalse(StringUtils.isEmpty(" "))
    }
}
