/*
 * Forwards an HTTP request to a remote host by swapping the URL's scheme-and-host prefix, then
 * sends the given method, headers and body and packs the status, headers and response text into a
 * ProxyResult. executeProxy never throws. Any failure becomes a ProxyResult with status 0 and an
 * error message, including one from the host lookup, URL parsing, connecting or reading.
 * parseHeadersJson turns a flat JSON object into the header map that executeProxy accepts.
 */
package com.example.nmh_app

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * API 代理服务
 * 将 HTTP 请求代理到远程服务器
 */
object ApiProxyService {
    
    private const val TAG = "ApiProxyService"
    
    /**
     * 代理执行 HTTP 请求
     * @param originalUrl 原始 URL
     * @param method HTTP 方法
     * @param headers 请求头
     * @param body 请求体（以 UTF-8 发送）
     * @return 代理请求的结果
     */
    fun executeProxy(
        originalUrl: String,
        method: String,
        headers: Map<String, String>? = null,
        body: String? = null
    ): ProxyResult {
        return try {
            // 将 https:// 或 http:// 替换为远程服务器地址（清單為空時的例外也回傳失敗結果）
            // 使用正则表达式匹配开头的 https://xxx 或 http://xxx 部分
            val remoteHost = ApiUrlService.getRemoteHost()
            val remoteUrl = originalUrl.replaceFirst(Regex("^https?://[^/]+"), remoteHost)
            
            Log.d(TAG, "代理請求: $originalUrl -> $remoteUrl")
            
            val url = URL(remoteUrl)
            val connection = url.openConnection() as HttpURLConnection
            
            try {
                // 設定請求方法
                connection.requestMethod = method
                // A connect or read timeout after 10 seconds throws, which ends in the outer
                // failure result.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                
                // 設定請求頭
                headers?.forEach { (key, value) ->
                    connection.setRequestProperty(key, value)
                }
                
                // 設定 Host 頭為遠程主機名
                val remoteHostName = remoteHost.replace(Regex("^https?://"), "").replace(Regex("/.*$"), "")
                connection.setRequestProperty("Host", remoteHostName)
                
                // 如果需要發送資料（POST, PUT, PATCH）
                if (!body.isNullOrEmpty() && method in listOf("POST", "PUT", "PATCH")) {
                    // Reached only when the method is exactly "POST", "PUT" or "PATCH" and the
                    // body is non-empty. The match is case-sensitive, so "post" sends no body. For
                    // any other method the body is dropped.
                    connection.doOutput = true
                    
                    // 寫入請求體
                    connection.outputStream.use { outputStream ->
                        outputStream.write(body.toByteArray(Charsets.UTF_8))
                        outputStream.flush()
                    }
                }
                
                // 獲取回應碼
                val responseCode = connection.responseCode
                
                // 讀取回應內容
                val responseBody = if (responseCode in 200..299) {
                    // Only 2xx codes read inputStream. Other codes must read errorStream, which
                    // can be null, hence the empty-string fallback below.
                    connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                } else {
                    // 即使是錯誤回應，也讀取內容並嘗試解密
                    val encryptedErrorBody = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                    
                    // 嘗試解密錯誤回應內容（用於日誌記錄）
                    try {
                        // The error body is parsed only to log a decoded "data" field. The raw
                        // error body is returned whatever happens, and a non-JSON body just lands
                        // in the empty catch.
                        val jsonError = JSONObject(encryptedErrorBody)
                        if (jsonError.has("data")) {
                            val encodedData = jsonError.getString("data")
                            val decryptedError = MHDecoder.decrypt(encodedData)
                            Log.w(TAG, "解密後的錯誤訊息: $decryptedError")
                        }
                    } catch (e: Exception) {
                        // 解密失敗，忽略，繼續使用原始內容
                    }
                    
                    encryptedErrorBody
                }
                
                // 獲取回應頭（每個頭只取第一個值）
                val responseHeaders = connection.headerFields.filter { it.key != null && it.value.isNotEmpty() }
                    .mapKeys { it.key ?: "" }
                    .mapValues { it.value[0] }
                
                // success mirrors the 2xx check. Headers come from headerFields with the null key
                // dropped and only each header's first value kept, so a repeated header keeps just
                // one value.
                ProxyResult(
                    success = responseCode in 200..299,
                    statusCode = responseCode,
                    headers = responseHeaders,
                    body = responseBody
                )
            } finally {
                // disconnect runs after success and after any exception inside the block, before
                // the outer catch builds its failure result.
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.e(TAG, "API 代理異常", e)
            // statusCode 0 marks that no usable HTTP response was obtained. error falls back to a
            // fixed message when the exception has none.
            ProxyResult(
                success = false,
                statusCode = 0,
                headers = emptyMap(),
                body = "",
                error = e.message ?: "未知錯誤"
            )
        }
    }
    
    /**
     * 解析 JSON 格式的請求頭
     */
    fun parseHeadersJson(headersJson: String): Map<String, String> {
        return try {
            // Any parse error discards the whole map and returns an empty one, never a partial
            // map.
            val json = JSONObject(headersJson)
            val headers = mutableMapOf<String, String>()
            json.keys().forEach { key ->
                headers[key] = json.getString(key)
            }
            headers
        } catch (e: Exception) {
            Log.w(TAG, "解析請求頭失敗", e)
            emptyMap()
        }
    }
    
    /**
     * 代理執行結果
     */
    data class ProxyResult(
        val success: Boolean,
        val statusCode: Int,
        val headers: Map<String, String>,
        val body: String,
        val error: String? = null
    )
}
