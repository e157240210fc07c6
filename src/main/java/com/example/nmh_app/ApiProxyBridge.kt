/*
 * Runs HTTP-style requests for JavaScript in the WebView and hands back the results. proxyRequest
 * starts a coroutine on the given scope and routes by URL path: paths under /api/ go to
 * ApiProxyService on the IO dispatcher, and all other paths are read through LocalResourceService.
 * Each outcome becomes a JSON object with success, status, headers and body. That object is
 * Base64-encoded from UTF-8 and passed to window.__apiProxyCallback__ on the main thread, keyed by
 * requestId. Both handlers rethrow their failures, so proxyRequest's catch sends exactly one
 * status-500 reply instead. logError and logUnhandledRejection only write JavaScript error reports
 * to logcat.
 */
package com.example.nmh_app

import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * JavaScript API 代理橋梁
 * 提供 JavaScript 介面，接收來自 WebView 的 API 請求，透過原生應用程式代為執行
 */
class ApiProxyBridge(
    val webView: WebView,
    private val scope: CoroutineScope,
    private val localResourceService: LocalResourceService
) {

    companion object {
        private const val TAG = "ApiProxyBridge"
    }

    /**
     * UTF-8 安全的 Base64 編碼
     */
    private fun encodeBase64(str: String): String {
        val bytes = str.toByteArray(Charsets.UTF_8)
        // NO_WRAP keeps the output on one line, and the Base64 alphabet has no quotes or
        // backslashes, so the result can sit directly inside the single-quoted JavaScript literal
        // built by the callers.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * JavaScript 介面：接收 JavaScript 的 API 請求
     */
    @JavascriptInterface
    fun proxyRequest(requestId: String, url: String, method: String, headersJson: String, body: String?) {
        // 在協程中處理請求
        scope.launch {
            try {
                // 解析 URL 路徑
                val path = URL(url).path

                // 判斷是 API 請求還是本地資源請求
                val isApiRequest = path.startsWith("/api/")

                if (isApiRequest) {
                    // API 請求：使用 MHDecoder 和 ApiProxyService
                    handleApiRequest(requestId, url, method, headersJson, body)
                } else {
                    // 本地資源請求：從本地服務載入
                    handleLocalResourceRequest(requestId, path)
                }
            } catch (e: Exception) {
                // Reached for a bad URL or for any exception rethrown by the two handlers, so
                // JavaScript still gets a callback for this requestId.
                Log.e(TAG, "請求處理失敗", e)

                // 回調 JavaScript（錯誤）
                withContext(Dispatchers.Main) {
                    val errorResultJson = JSONObject().apply {
                        put("success", false)
                        put("status", 500)
                        // A null exception message is replaced by a fixed text, so the error field
                        // is always a string.
                        put("error", e.message ?: "未知錯誤")
                    }

                    val base64Result = encodeBase64(errorResultJson.toString())

                    // JSONObject.quote turns requestId into a quoted, escaped JavaScript string
                    // literal, so quotes inside the id cannot break the script.
                    webView.evaluateJavascript(
                        "window.__apiProxyCallback__(${JSONObject.quote(requestId)}, '$base64Result');",
                        null
                    )

                    Log.e(TAG, "回調 JavaScript (錯誤): requestId=$requestId, error=${e.message}")
                }
            }
        }
    }

    /**
     * 處理 API 請求
     */
    private suspend fun handleApiRequest(requestId: String, url: String, method: String, headersJson: String, body: String?) {
        try {
            // 記錄請求資訊
            Log.d(TAG, ">>> 發送 API 代理請求: method=$method, url=$url, requestId=$requestId")

            // 解析標頭
            val headers = ApiProxyService.parseHeadersJson(headersJson)

            // 執行代理請求
            val result = withContext(Dispatchers.IO) {
                // Runs on Dispatchers.IO so the network call stays off the main thread; the result
                // exposes success, statusCode, headers, body and a nullable error.
                ApiProxyService.executeProxy(url, method, headers, body)
            }

            // 若 response body 含 data 欄位則解密後記錄
            try {
                // Decryption here only feeds the log. If the body is not JSON, has no data field,
                // or MHDecoder.decrypt throws, the catch below logs the raw body instead. The body
                // forwarded to JavaScript is always result.body, unchanged.
                val responseJson = JSONObject(result.body)
                if (responseJson.has("data")) {
                    val encryptedData = responseJson.getString("data")
                    val decryptedData = MHDecoder.decrypt(encryptedData)
                    Log.d(TAG, "<<< 收到 API 響應並解密 data: requestId=$requestId, decryptedData=$decryptedData")
                }
            } catch (e: Exception) {
                Log.d(TAG, "<<< 收到 API 響應: requestId=$requestId, body=${result.body}")
            }

            // 建構完整的 JSON 結果
            val resultJson = JSONObject().apply {
                put("success", result.success)
                put("status", result.statusCode)
                put("headers", JSONObject(result.headers))
                put("body", result.body)
                // The error key is only added when the result has one, so JavaScript sees it as
                // absent rather than null.
                if (result.error != null) {
                    put("error", result.error)
                }
            }

            // 將結果傳回 JavaScript（使用 Base64 確保 UTF-8 編碼）
            withContext(Dispatchers.Main) {
                val resultJsonString = resultJson.toString()
                val base64Result = encodeBase64(resultJsonString)

                webView.evaluateJavascript(
                    "window.__apiProxyCallback__(${JSONObject.quote(requestId)}, '$base64Result');",
                    null
                )

                Log.d(TAG, "回調 JavaScript: requestId=$requestId, success=${result.success}, status=${result.statusCode}")
            }

        } catch (e: Exception) {
            Log.e(TAG, "API 代理失敗", e)
            // Rethrown so proxyRequest's catch builds the 500 callback; this handler sends no
            // error reply of its own.
            throw e
        }
    }

    /**
     * 處理本地資源請求
     */
    private suspend fun handleLocalResourceRequest(requestId: String, path: String) {
        try {
            // 從本地服務載入資源
            val response = withContext(Dispatchers.IO) {
                val webResourceResponse = localResourceService.loadLocalAsset(path)

                // A null response means the asset was not found and yields a fixed 404 HTML body.
                // Otherwise the whole stream is read into a String, with an empty body when the
                // stream is missing and text/plain when the MIME type is missing.
                if (webResourceResponse != null) {
                    // 讀取 InputStream 並轉為 String
                    val content = webResourceResponse.data?.bufferedReader()?.use { it.readText() } ?: ""
                    mapOf(
                        "success" to true,
                        "status" to 200,
                        "headers" to mapOf("Content-Type" to (webResourceResponse.mimeType ?: "text/plain")),
                        "body" to content
                    )
                } else {
                    // 回傳 404 錯誤
                    mapOf(
                        "success" to false,
                        "status" to 404,
                        "headers" to mapOf("Content-Type" to "text/html"),
                        "body" to "<html><body><h1>404 Not Found</h1></body></html>"
                    )
                }
            }

            // 建構完整的 JSON 結果
            val resultJson = JSONObject().apply {
                // These casts rely on the exact value types of the map built above. Changing one
                // of those types raises a ClassCastException, which ends in the 500 reply.
                put("success", response["success"] as Boolean)
                put("status", response["status"] as Int)
                put("headers", JSONObject(response["headers"] as Map<*, *>))
                put("body", response["body"] as String)
            }

            // 將結果傳回 JavaScript（使用 Base64 確保 UTF-8 編碼）
            withContext(Dispatchers.Main) {
                val resultJsonString = resultJson.toString()
                val base64Result = encodeBase64(resultJsonString)

                webView.evaluateJavascript(
                    "window.__apiProxyCallback__(${JSONObject.quote(requestId)}, '$base64Result');",
                    null
                )

                Log.d(TAG, "回調 JavaScript (本地資源): requestId=$requestId, path=$path")
            }

        } catch (e: Exception) {
            Log.e(TAG, "載入本地資源失敗", e)
            // Rethrown for the same single-error-reply path as the API handler.
            throw e
        }
    }

    /**
     * JavaScript 介面：接收 JavaScript 錯誤
     */
    @JavascriptInterface
    fun logError(message: String, source: String?, lineno: String?, colno: String?, error: String?) {
        // The optional source, line, column and stack fields are logged only when JavaScript
        // supplies them.
        Log.e(TAG, "=== JavaScript 錯誤 ===")
        Log.e(TAG, "訊息: $message")
        source?.let { Log.e(TAG, "來源: $it") }
        lineno?.let { Log.e(TAG, "行號: $it") }
        colno?.let { Log.e(TAG, "列號: $it") }
        error?.let { Log.e(TAG, "堆疊: $it") }
        Log.e(TAG, "====================")
    }

    /**
     * JavaScript 介面：接收 Unhandled Promise Rejection
     */
    @JavascriptInterface
    fun logUnhandledRejection(reason: String, promise: String?) {
        Log.e(TAG, "=== JavaScript Unhandled Promise Rejection ===")
        Log.e(TAG, "原因: $reason")
        // The promise description is optional and logged only when present.
        promise?.let { Log.e(TAG, "Promise: $it") }
        Log.e(TAG, "==========================================")
    }
}
