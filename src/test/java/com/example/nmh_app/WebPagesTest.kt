/*
 * Tests what MainActivity does after a successful start-up, by calling its WebViewClient,
 * WebChromeClient, JavaScript bridge and buttons directly through Robolectric's ShadowWebView. The
 * app is launched in a field initializer, so each test gets a fresh activity against its own
 * StubBackend. Results posted to the main thread are awaited with idleUntil. The tests cover local
 * files from webroot, proxied API calls, the bridge's callback, console logging, where the bridge
 * is offered, and links that leave the web app.
 */
package com.example.nmh_app

import android.content.Intent
import android.util.Log
import android.webkit.ConsoleMessage
import java.util.Base64
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubs.StubBackend

/** Jobs 7 to 12: what the activity's WebView clients, bridge and buttons do once start-up has ended. */
@RunWith(RobolectricTestRunner::class)
class WebPagesTest {
    private val backend = StubBackend()
    private val home = "http://www.mydata.com/index.html"
    private val app = run {
        saveUpdateUrls(backend.url)
        LaunchedApp().waitForStartup()
    }

    @After
    fun stop() = backend.stop()

    /**
     * Gives null while the page is not one of the app's own, as
     * bridgeIsOfferedOnlyOnTheAppsOwnPages expects.
     */
    private fun bridge() = app.shadowWeb.getJavascriptInterface("AndroidApiProxy")

    @Test
    fun localContentIsServedFromWebroot() {
        val json = app.client.shouldInterceptRequest(app.webView, Request("http://www.mydata.com/version.json"))!!
        assertEquals("application/json", json.mimeType)
        assertTrue(app.page("http://www.mydata.com/")!!.contains("Stand-in home page"))
        assertTrue(app.page("http://www.mydata.com/v2/mine")!!.contains("<h1>Mine</h1>"))
        // A missing file and a path that climbs out of webroot both get the 404 page instead of a
        // file.
        for (path in listOf("/missing.html", "/../update_url_list.json")) {
            assertTrue(path, app.page("http://www.mydata.com$path")!!.contains("404 Not Found"))
        }
        // A path without the v2 prefix gets a page whose script replaces the location with the v2
        // path.
        assertTrue(app.page("http://www.mydata.com/mine")!!.contains("window.location.replace('http://www.mydata.com/v2/mine')"))
    }

    @Test
    fun apiRequestsAreProxiedWithMethodAndHeaders() {
        val url = "http://www.mydata.com/api/user/profile?id=1"
        val response = app.client.shouldInterceptRequest(app.webView, Request(url, "DELETE", mapOf("X-Token" to "abc")))!!
        assertEquals(200, response.statusCode)
        assertEquals("application/json", response.mimeType)
        assertEquals("application/json", response.responseHeaders.entries.first { it.key.equals("Content-Type", true) }.value)
        val body = response.data.bufferedReader().readText()
        // The backend wraps its echo in a shifted-Base64 "data" field, so MHDecoder.decrypt is
        // needed to read it.
        val echo = JSONObject(MHDecoder.decrypt(JSONObject(body).getString("data")))
        assertEquals("DELETE /api/user/profile id=1", "${echo["method"]} ${echo["path"]} ${echo["query"]}")
        // The JDK HTTP server stores header names with only the first letter upper case, so the
        // echoed header is read as "X-token".
        assertEquals("abc", echo.getJSONObject("headers").getString("X-token"))

        // Once the backend stops, the proxy cannot reach it, and the client must answer 500 with
        // success false.
        backend.stop()
        val failed = app.client.shouldInterceptRequest(app.webView, Request(url))!!
        assertEquals(500, failed.statusCode)
        assertFalse(JSONObject(failed.data.bufferedReader().readText()).getBoolean("success"))
    }

    /** Calls the bridge as the injected script does and decodes what reaches window.__apiProxyCallback__. */
    private fun bridgeCall(url: String, method: String = "GET", headers: String = "{}", body: String? = null): JSONObject {
        // A nanoTime id tells this call's callback script apart from earlier ones.
        val id = "req_${System.nanoTime()}"
        (bridge() as ApiProxyBridge).proxyRequest(id, url, method, headers, body)
        idleUntil { app.shadowWeb.lastEvaluatedJavascript?.contains("\"$id\"") == true }
        // The script passes the id and then the response as a single-quoted Base64 string of JSON.
        // The text between ", '" and the next quote is that string.
        val base64 = app.shadowWeb.lastEvaluatedJavascript.substringAfter(", '").substringBefore("'")
        return JSONObject(String(Base64.getDecoder().decode(base64), Charsets.UTF_8))
    }

    @Test
    fun bridgeAnswersThePageThroughItsCallback() {
        val api = bridgeCall("http://www.mydata.com/api/echo", "POST", """{"X-Token":"abc"}""", """{"id":1}""")
        assertEquals(true to 200, api.getBoolean("success") to api.getInt("status"))
        val echo = JSONObject(MHDecoder.decrypt(JSONObject(api.getString("body")).getString("data")))
        assertEquals("POST {\"id\":1} abc", "${echo["method"]} ${echo["body"]} ${echo.getJSONObject("headers")["X-token"]}")

        val local = bridgeCall("http://www.mydata.com/v2/mine.html")
        assertEquals("text/html", local.getJSONObject("headers").getString("Content-Type"))
        assertTrue(local.getString("body").contains("<h1>Mine</h1>"))

        // A URL that cannot be parsed gives status 500, while an unreachable backend gives status
        // 0 with an error field.
        assertEquals(500, bridgeCall("not a url").getInt("status"))
        backend.stop()
        val unreachable = bridgeCall("http://www.mydata.com/api/echo")
        assertEquals(false to 0, unreachable.getBoolean("success") to unreachable.getInt("status"))
        assertTrue(unreachable.has("error"))
    }

    @Test
    fun consoleMessagesAreLoggedAtTheirLevel() {
        val levels = mapOf(ConsoleMessage.MessageLevel.ERROR to Log.ERROR, ConsoleMessage.MessageLevel.WARNING to Log.WARN,
            ConsoleMessage.MessageLevel.DEBUG to Log.DEBUG, ConsoleMessage.MessageLevel.LOG to Log.INFO)
        for ((level, priority) in levels) {
            ShadowLog.clear()
            app.shadowWeb.webChromeClient.onConsoleMessage(ConsoleMessage("boom", "http://www.mydata.com/js/app.js", 12, level))
            val logs = ShadowLog.getLogsForTag("MainActivity").map { it.type to it.msg }
            // Each message is logged twice at the mapped level: first the text, then its source
            // file name and line. The LOG level maps to INFO.
            assertEquals(listOf(priority to "[JS Console] boom", priority to "    at app.js:12"), logs)
        }
    }

    @Test
    fun bridgeIsOfferedOnlyOnTheAppsOwnPages() {
        assertNotNull(bridge())
        // An outside URL is left for the WebView to load (false), but it removes the bridge.
        assertFalse(app.client.shouldOverrideUrlLoading(app.webView, Request("https://example.org/")))
        assertNull(bridge())

        app.shadowWeb.pushEntryToHistory(home)
        app.shadowWeb.pushEntryToHistory("https://example.org/")
        // Back with history goes back one page, and returning to the home page offers the bridge
        // again.
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, app.shadowWeb.goBackInvocations)
        assertNotNull(bridge())

        app.client.shouldOverrideUrlLoading(app.webView, Request("https://example.org/"))
        app.backToHome.performClick()
        assertNotNull(bridge())
        assertEquals(home, app.shadowWeb.lastLoadedUrl)
    }

    @Test
    fun navigationOutsideTheWebApp() {
        // A non-web scheme is handed to the system as ACTION_VIEW, and the WebView does not load
        // it.
        assertTrue(app.client.shouldOverrideUrlLoading(app.webView, Request("weixin://dl/chat")))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "weixin://dl/chat", started.action to started.dataString)
        // checkActivities(true) makes the next start fail as if no app handles the scheme, so the
        // toast should appear.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        app.client.shouldOverrideUrlLoading(app.webView, Request("weixin://dl/chat"))
        idleUntil { ShadowToast.getTextOfLatestToast() == "無法啟動應用，請確認是否已安裝" }

        // The back-to-home bar shows for an outside page and hides on the home page.
        app.client.onPageStarted(app.webView, "https://example.org/", null)
        assertEquals(View.VISIBLE, app.backToHome.visibility)
        app.client.onPageStarted(app.webView, home, null)
        assertEquals(View.GONE, app.backToHome.visibility)

        (app.swipe as SwipeRefreshLayout).isRefreshing = true
        // Finishing a page ends the pull-to-refresh spinner.
        app.client.onPageFinished(app.webView, home)
        assertFalse((app.swipe as SwipeRefreshLayout).isRefreshing)

        app.shadowWeb.setCanGoBack(false)
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(app.activity.isFinishing)
        // Back on the first page may only move the app to the background; once back, Back goes back again.
        app.shadowWeb.pushEntryToHistory(home)
        app.shadowWeb.pushEntryToHistory("https://example.org/")
        app.shadowWeb.setCanGoBack(true)
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, app.shadowWeb.goBackInvocations)
    }
}
