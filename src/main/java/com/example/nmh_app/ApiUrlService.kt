/*
 * Keeps an in-memory list of API base URLs and works out which host to use. refreshApiUrl fetches
 * the list from the first update host that returns a non-empty decrypted JSON array. It then
 * narrows that list to the entries whose heartbeat answers HTTP 200. getRemoteHost reads the first
 * entry and throws until a refresh has left the list non-empty, so a successful refreshApiUrl must
 * come first. refreshHealthStatus re-probes the current list and moves healthy hosts ahead of
 * unhealthy ones without dropping any.
 */
package com.example.nmh_app

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

object ApiUrlService {
    private const val TAG = "ApiUrlService"
    private const val API_URL_LIST_PATH = "/api/share/apiUrl/list?type=LEGACY_MH"
    private const val HEARTBEAT_PATH = "/api/healthCheck/heartbeat"
    
    // 記憶體中儲存的 API URL 清單；每次更新整份換掉，其他執行緒只會看到完整的舊清單或新清單
    @Volatile
    private var apiList: List<String> = emptyList()
    
    fun getRemoteHost(): String {
        // Copies the field to a local so the empty check and the index read see the same list even
        // if another thread swaps it in between.
        val apiList = apiList
        if (apiList.isEmpty()) {
            throw IllegalStateException("API 清單為空，無法獲取 Remote Host。請確保已成功從線上獲取 API 清單。")
        }
        // 回傳過濾後的第一個 API URL（index 0）
        return apiList[0]
    }
    
    fun getApiList(): List<String> {
        // Hands out a separate copy, so the caller keeps a snapshot and cannot alter the stored
        // list.
        return apiList.toList()
    }
    
    suspend fun refreshApiUrl(): Boolean = withContext(Dispatchers.IO) {
        val newApiList = fetchApiList()
        if (newApiList.isNullOrEmpty()) {
            Log.e(TAG, "無法從線上獲取 API URL 清單")
            false
        } else {
            // The unfiltered list is published before heartbeats run, so getRemoteHost can return
            // an unchecked host while filtering is still in progress.
            apiList = newApiList
            Log.d(TAG, "API URL 清單已更新: $apiList")
            
            // 過濾健康的 API
            filterHealthyApis()
            // Checks the filtered list. For example, three fetched URLs with only one answering
            // 200 leave one entry and return true.
            if (apiList.isEmpty()) {
                Log.e(TAG, "所有 API 都不健康，無法提供服務")
                false
            } else {
                true
            }
        }
    }
    
    private suspend fun fetchApiList(): List<String>? = withContext(Dispatchers.IO) {
        // 嘗試從每個更新 URL 獲取清單
        for (baseUrl in UpdateUrlService.getUrlList()) {
            try {
                val listUrl = URL("$baseUrl$API_URL_LIST_PATH")
                Log.d(TAG, "嘗試從 $listUrl 獲取 API URL 清單")
                
                val connection = listUrl.openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.setRequestProperty("Encryption-Version", "1.0")
                
                try {
                    val responseCode = connection.responseCode
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        val reader = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8))
                        val encryptedResponse = reader.use { it.readText() }
                    
                    // 解密回應
                    val decryptedResponse = EncryptionUtils.decryptResponseData(encryptedResponse)
                    
                    // 解析 JSON 陣列
                    val jsonArray = JSONArray(decryptedResponse)
                        val urls = mutableListOf<String>()
                        
                        for (i in 0 until jsonArray.length()) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            // Entries lacking a "url" string give "" and are skipped. An element
                            // that is not an object makes getJSONObject throw, which abandons this
                            // host via the outer catch.
                            val url = jsonObject.optString("url", "")
                            if (url.isNotEmpty()) {
                                urls.add(url)
                            }
                        }
                        
                        if (urls.isNotEmpty()) {
                            Log.d(TAG, "成功獲取 API URL 清單: $urls")
                            return@withContext urls
                        }
                    } else {
                        Log.w(TAG, "從 $baseUrl 獲取清單失敗，HTTP 響應碼: $responseCode")
                    }
                } finally {
                    // Runs on both the early return with URLs and on a parse failure, so each
                    // connection is released before moving on.
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Log.w(TAG, "從 $baseUrl 獲取清單失敗", e)
                // 繼續嘗試下一個 URL
            }
        }
        
        Log.e(TAG, "所有 URL 都無法獲取 API URL 清單")
        // Reached when no host produced a usable list; refreshApiUrl treats this null the same as
        // an empty list.
        null
    }
    
    
    /**
     * Only an exact 200 counts as healthy. Any exception, such as a 5-second connect or read
     * timeout or a malformed URL, yields false instead of propagating.
     */
    private suspend fun checkHeartbeat(apiUrl: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val heartbeatUrl = URL("$apiUrl$HEARTBEAT_PATH")
            val connection = heartbeatUrl.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "GET"
            
            try {
                val responseCode = connection.responseCode
                val isHealthy = responseCode == HttpURLConnection.HTTP_OK
                Log.d(TAG, "心跳檢查 $apiUrl: ${if (isHealthy) "健康" else "不健康"} (HTTP $responseCode)")
                isHealthy
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "心跳檢查 $apiUrl 失敗", e)
            false
        }
    }
    
    private suspend fun filterHealthyApis() = withContext(Dispatchers.IO) {
        if (apiList.isEmpty()) {
            Log.w(TAG, "API 清單為空，無法檢查心跳")
            return@withContext
        }
        
        val healthyApis = mutableListOf<String>()
        
        // 逐一檢查每個 API，只保留健康的
        for (api in apiList) {
            val isHealthy = checkHeartbeat(api)
            if (isHealthy) {
                healthyApis.add(api)
            }
        }
        
        // 更新清單為只包含健康的 API
        apiList = healthyApis
        
        Log.d(TAG, "API 清單已過濾: 保留健康的 ${healthyApis.size} 個 API: $apiList")
    }
    
    /**
     * 檢查清單上所有 URL 的健康狀況，並根據健康狀況重新排序
     * 健康的 URL 排在前面，不健康的排在後面
     */
    suspend fun refreshHealthStatus() = withContext(Dispatchers.IO) {
        if (apiList.isEmpty()) {
            Log.w(TAG, "API 清單為空，無法檢查心跳")
            return@withContext
        }
        
        // 檢查所有 URL 的健康狀況
        val healthStatus = mutableMapOf<String, Boolean>()
        for (api in apiList) {
            val isHealthy = checkHeartbeat(api)
            healthStatus[api] = isHealthy
        }
        
        // 根據健康狀況重新排序：健康的排在前面，不健康的排在後面
        val healthyApis = apiList.filter { healthStatus[it] == true }
        val unhealthyApis = apiList.filter { healthStatus[it] == false }
        
        // 換成新清單：先健康的，後不健康的
        apiList = healthyApis + unhealthyApis
        
        Log.d(TAG, "API 清單已根據健康狀態重新排序: 健康=${healthyApis.size}, 不健康=${unhealthyApis.size}")
    }
}
