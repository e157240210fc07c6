/*
 * Exercises the two steps of WebViewResourceUpdateService. checkVersionAndUpdate asks the backend
 * for the latest web content version and returns it only when it differs from
 * webroot/version.json. downloadAndInstall fetches the zip and unpacks it into webroot. The second
 * test serves four bad downloads from a one-file server, and expects each to fail with the same
 * user message while the existing version.json stays untouched.
 */
package com.example.nmh_app

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubBackend

/** Job 5: web content version check, download and unpacking into webroot. */
@RunWith(RobolectricTestRunner::class)
class WebContentUpdateTest {
    private val backend = StubBackend()
    private val context = RuntimeEnvironment.getApplication()
    private val webroot = File(context.filesDir, "webroot")

    @After
    fun stop() = backend.stop()

    @Test
    fun newVersionIsUnpackedAndTheSameVersionIsNotFetchedAgain() = runBlocking {
        saveUpdateUrls(backend.url)
        UpdateUrlService.initialize(context)
        val update = WebViewResourceUpdateService.checkVersionAndUpdate(context, webroot)!!
        WebViewResourceUpdateService.downloadAndInstall(context, update, webroot)
        assertTrue(File(webroot, "v2/mine.html").isFile)
        assertEquals("1", JSONObject(File(webroot, "version.json").readText()).getString("version"))
        // After installing, version.json holds the backend's version, so a second check finds
        // nothing new.
        assertNull(WebViewResourceUpdateService.checkVersionAndUpdate(context, webroot))
    }

    @Test
    fun badDownloadsAreRefused() = runBlocking {
        fun zip(vararg names: String) = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip -> names.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(1) } }
        }.toByteArray()
        // The four bodies are a zip with an entry path that escapes webroot, a body that is not a
        // zip, a valid zip under a non-zip Content-Type, and an empty zip. Each must be refused.
        val bodies = mapOf(
            "application/zip" to zip("index.html", "../escaped.html"),
            "application/octet-stream" to "<html>not a zip</html>".toByteArray(),
            "text/html" to zip("index.html"),
            "application/x-zip" to zip()
        )
        val working = File(webroot, "version.json").apply { parentFile!!.mkdirs(); writeText("{\"version\":\"1\"}") }
        for ((contentType, body) in bodies) {
            val url = serve(contentType, body)
            val failure = runCatching {
                WebViewResourceUpdateService.downloadAndInstall(context, VersionInfo("9", url), webroot)
            }.exceptionOrNull()
            assertEquals(contentType, "系統更新失敗，請稍後再試", failure?.message)
            assertEquals(contentType, "{\"version\":\"1\"}", working.readText())
        }
        // The escaping entry would land beside webroot in filesDir, and it must not be written
        // there.
        assertFalse(File(context.filesDir, "escaped.html").exists())
    }
}
