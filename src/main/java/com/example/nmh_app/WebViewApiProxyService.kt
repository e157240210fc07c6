/*
 * Turns a WebView request for an API path into a WebResourceResponse. It passes the URL, method
 * and headers to ApiProxyService.executeProxy and repackages the result. A status below 100 means
 * no HTTP answer came back, so a JSON error with status 500 is built instead. Otherwise the
 * backend's Content-Type is split into a MIME type and a charset, and the body is encoded in that
 * charset.
 */
package com.example.nmh_app

import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import org.json.JSONObject

/**
 * WebView API 代理服務
 * 將 WebView 攔截到的 /api 請求透過 ApiProxyService 轉發到遠端主機，並把結果交還 WebView
 */
class WebViewApiProxyService {

    companion object {
        private const val TAG = "WebViewApiProxyService"
    }

    fun proxyApiRequest(url: String, request: WebResourceRequest): WebResourceResponse? {
        // A request that reports no method is sent as GET.
        val result = ApiProxyService.executeProxy(url, request.method ?: "GET", request.requestHeaders)
        Log.d(TAG, "代理 WebView 請求: ${request.method} $url -> ${result.statusCode}")

        // 代理未到達伺服器（status 0）時，與 ApiProxyBridge 相同回報 500 與錯誤訊息
        if (result.statusCode < 100) {
            val errorJson = JSONObject().apply {
                put("success", false)
                put("status", 500)
                put("error", result.error)
            }.toString()
            return WebResourceResponse(
                "application/json", "UTF-8", 500, "Internal Server Error", emptyMap(),
                ByteArrayInputStream(errorJson.toByteArray(Charsets.UTF_8))
            )
        }

        // Example: "application/json; charset=gbk" gives MIME type "application/json" and charset
        // "gbk". A response with no Content-Type is served as "text/plain" in UTF-8.
        val contentType = result.headers.entries
            .firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }?.value ?: "text/plain"
        val mimeType = contentType.substringBefore(';').trim()
        val charset = Regex("charset=([^;]+)", RegexOption.IGNORE_CASE).find(contentType)
            ?.groupValues?.get(1)?.trim() ?: "UTF-8"
        return WebResourceResponse(
            mimeType, charset, result.statusCode, if (result.success) "OK" else "Error", result.headers,
            ByteArrayInputStream(result.body.toByteArray(charset(charset)))
        )
    }
}
