/*
 * Runs MainActivity's whole start-up against StubBackend and checks what it leaves behind: the
 * saved update URL list, the healthy API hosts, the unpacked web content version, the APK update
 * dialog, the hidden loading overlay and the home page served from webroot. The second test covers
 * start-up with no healthy host, and the tap-to-retry path.
 */
package com.example.nmh_app

import android.view.View
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.StubBackend

/** Jobs 1 and 2; the first test doubles as the README's start command and prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val backend = StubBackend()

    @After
    fun stop() = backend.stop()

    @Test
    fun startsAgainstTheBackendAndLoadsTheHomePage() {
        // The first saved URL is expected to fail, so the app must fall back to the next one and
        // then save only the list that the backend returned.
        saveUpdateUrls("http://127.0.0.1:1", backend.url)
        val app = LaunchedApp().waitForStartup()
        val filesDir = RuntimeEnvironment.getApplication().filesDir
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val home = app.shadowWeb.lastLoadedUrl
        val page = app.page(home)
        println("status text:    ${app.status.text}")
        println("loading shown:  ${app.loading.visibility == View.VISIBLE}")
        println("loaded URL:     $home")
        println("dialog title:   ${dialog?.let { shadowOf(it).title }}")
        println("served page:\n$page")

        assertEquals(JSONArray(listOf(backend.url)).toString(), File(filesDir, "update_url_list.json").readText())
        assertEquals(listOf(backend.url), ApiUrlService.getApiList())
        assertEquals("1", JSONObject(File(filesDir, "webroot/version.json").readText()).getString("version"))
        assertEquals("發現新版本", shadowOf(dialog).title)
        assertEquals(View.GONE, app.loading.visibility)
        assertEquals("http://www.mydata.com/index.html", home)
        assertTrue(page!!.contains("Stand-in home page"))
    }

    @Test
    fun failsWhenNoHostIsHealthyAndRetriesOnTap() {
        backend.healthy = false
        saveUpdateUrls(backend.url)
        val app = LaunchedApp().waitForStartup()
        assertEquals("載入失敗\n點擊重試", app.status.text.toString())
        assertEquals(View.VISIBLE, app.loading.visibility)

        backend.healthy = true
        // Tapping the overlay starts start-up again. The heartbeat now succeeds, so the overlay
        // hides and the home page loads.
        app.loading.performClick()
        idleUntil { app.loading.visibility == View.GONE }
        assertEquals("http://www.mydata.com/index.html", app.shadowWeb.lastLoadedUrl)
    }
}
