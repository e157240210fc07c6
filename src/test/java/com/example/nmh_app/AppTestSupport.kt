/*
 * Shared helpers for the Robolectric tests. They seed the update URL list read at start-up, pump
 * the main looper while background work finishes, launch MainActivity and find its views by
 * position, and supply a fixed WebResourceRequest and a one-file HTTP server.
 */
package com.example.nmh_app

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import java.io.File
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** The app's own setting: the saved update URL list in its files folder, written before it starts. */
fun saveUpdateUrls(vararg urls: String) {
    // Written as a plain JSON string array, the same form StartupTest expects the app to save back
    // after a refresh.
    File(RuntimeEnvironment.getApplication().filesDir, "update_url_list.json").writeText(JSONArray(urls.toList()).toString())
}

/** Runs the main looper until [done] holds, while the app's IO work runs on its own threads. */
fun idleUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Each pass runs the queued main-thread tasks, then sleeps briefly so results posted from
        // background threads can arrive. A condition that never holds fails with "timed out" after
        // 30 seconds by default.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** MainActivity as a user starts it, with the screen's parts found in its view tree. */
class LaunchedApp {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Views are found by child index, so a change to the layout order of MainActivity breaks these
     * lookups. The root FrameLayout holds the swipe container, the loading overlay and the
     * back-to-home bar, in that order.
     */
    private val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
    val swipe = root.getChildAt(0) as ViewGroup
    val webView = (0 until swipe.childCount).map { swipe.getChildAt(it) }.first { it is WebView } as WebView
    val loading = root.getChildAt(1) as ViewGroup
    val status = (loading.getChildAt(0) as ViewGroup).getChildAt(2) as TextView
    val backToHome = root.getChildAt(2) as ViewGroup
    val shadowWeb: ShadowWebView get() = shadowOf(webView)
    val client get() = shadowWeb.webViewClient

    /**
     * Start-up counts as ended either on success (overlay hidden) or when the failure text shows,
     * so waitForStartup returns in both cases.
     */
    fun startupEnded() = loading.visibility == View.GONE || status.text.toString() == "載入失敗\n點擊重試"

    fun waitForStartup(): LaunchedApp = apply { idleUntil { startupEnded() } }

    /** The page the WebView client serves for [url], as text. */
    fun page(url: String): String? =
        client.shouldInterceptRequest(webView, Request(url))?.data?.bufferedReader()?.readText()
}

class Request(
    url: String,
    private val method: String = "GET",
    private val headers: Map<String, String> = emptyMap()
) : WebResourceRequest {
    /**
     * Every request reports itself as a main-frame request with a gesture and no redirect,
     * whatever its URL.
     */
    private val uri = Uri.parse(url)
    override fun getUrl(): Uri = uri
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = method
    override fun getRequestHeaders() = headers
}

/** A one-route server on a free localhost port that answers every request with [body]; returns its URL. */
fun serve(contentType: String, body: ByteArray): String {
    val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    server.start()
    // The path /file is arbitrary: the single context on "/" answers every path the same way.
    return "http://127.0.0.1:${server.address.port}/file"
}
