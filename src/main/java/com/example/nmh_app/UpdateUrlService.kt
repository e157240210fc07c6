/*
 * Keeps an in-memory list of base URLs that is used to fetch a newer list, and saves it as a JSON
 * array in the app's files directory. initialize must run first so that urlList is filled from
 * that file or seeded with the initial address. refreshUrlList tries each base URL in turn,
 * decrypts the first successful response through EncryptionUtils, replaces the list and saves it.
 * clearLocalUrlList deletes the file and reseeds the list with the initial address.
 */
package com.example.nmh_app

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

object UpdateUrlService {
    
    private const val TAG = "UpdateUrlService"
    private const val INITIAL_API_BASE_URL = "http://203.0.113.10:8028"
    private const val UPDATE_URL_LIST_PATH = "/api/share/apiUrl/list?type=UPDATE"
    private const val UPDATE_URL_LIST_FILE = "update_url_list.json"
    
    // 更新 URL 清單
    private val urlList: MutableList<String> = mutableListOf()
    
    /**
     * 初始化服務，從本地文件加載更新 URL 清單
     */
    fun initialize(context: Context) {
        // fetchUrlListFromRemote loops only over urlList, so if this has not run, a refresh finds
        // an empty list and returns null at once.
        loadUrlList(context)
    }
    
    /**
     * 獲取當前可用的更新 URL 清單
     */
    fun getUrlList(): List<String> {
        // Returns a copy, so later refreshes do not change a list that was already handed out.
        return urlList.toList()
    }

    
    /**
     * 從本地文件加載更新 URL 清單
     */
    private fun loadUrlList(context: Context) {
        try {
            val urlListFile = File(context.filesDir, UPDATE_URL_LIST_FILE)
            if (urlListFile.exists()) {
                val jsonArrayStr = urlListFile.readText()
                val jsonArray = JSONArray(jsonArrayStr)
                // If getString fails partway through, the catch below drops the partial entries
                // and reseeds the list with the initial address.
                urlList.clear()
                for (i in 0 until jsonArray.length()) {
                    urlList.add(jsonArray.getString(i))
                }
                Log.d(TAG, "載入更新 URL 清單成功: $urlList")
            } else {
                // 使用初始 URL
                urlList.clear()
                urlList.add(INITIAL_API_BASE_URL)
                Log.d(TAG, "使用初始更新 URL: $INITIAL_API_BASE_URL")
            }
        } catch (ex: Exception) {
            Log.e(TAG, "載入更新 URL 清單失敗", ex)
            urlList.clear()
            urlList.add(INITIAL_API_BASE_URL)
        }
    }
    
    /**
     * 保存更新 URL 清單到本地文件
     */
    private suspend fun saveUrlList(context: Context, urls: List<String>) = withContext(Dispatchers.IO) {
        try {
            val urlListFile = File(context.filesDir, UPDATE_URL_LIST_FILE)
            // Entries are written as plain strings, the same form that loadUrlList reads back with
            // getString.
            val jsonArray = JSONArray(urls)
            urlListFile.writeText(jsonArray.toString())
            Log.d(TAG, "儲存更新 URL 清單成功: $urls")
        } catch (ex: Exception) {
            // Only logged: the in-memory list keeps the new URLs even when the file still holds
            // the old ones.
            Log.e(TAG, "儲存更新 URL 清單失敗", ex)
        }
    }
    
    /**
     * 清除本地的 update_url_list.json 文件，並重置為初始 URL
     */
    suspend fun clearLocalUrlList(context: Context) = withContext(Dispatchers.IO) {
        try {
            val urlListFile = File(context.filesDir, UPDATE_URL_LIST_FILE)
            if (urlListFile.exists()) {
                // The result of delete is not checked, and the list is reset whether or not the
                // file existed.
                urlListFile.delete()
                Log.d(TAG, "清除本地 URL 清單成功")
            } else {
                Log.d(TAG, "本地 URL 清單文件不存在，無需清除")
            }
            
            // 重置為初始 URL
            urlList.clear()
            urlList.add(INITIAL_API_BASE_URL)
            Log.d(TAG, "重置為初始更新 URL: $INITIAL_API_BASE_URL")
        } catch (ex: Exception) {
            Log.e(TAG, "清除本地 URL 清單失敗", ex)
        }
    }
    
    
    /**
     * 刷新更新 URL 清單
     * 從遠程獲取最新的更新 URL 清單並保存到本地
     */
    suspend fun refreshUrlList(context: Context): Boolean = withContext(Dispatchers.IO) {
        val newUrls = fetchUrlListFromRemote()
        // An empty result, for example when no element had a url, counts as a failure and leaves
        // the current list untouched, so a refresh never empties it.
        if (newUrls != null && newUrls.isNotEmpty()) {
            urlList.clear()
            urlList.addAll(newUrls)
            saveUrlList(context, urlList)
            Log.d(TAG, "更新 URL 清單已更新: $urlList")
            return@withContext true
        } else {
            Log.w(TAG, "無法獲取新的更新 URL 清單，使用現有清單")
            return@withContext false
        }
    }
    
    /**
     * 從遠程獲取更新 URL 清單
     */
    private suspend fun fetchUrlListFromRemote(): List<String>? = withContext(Dispatchers.IO) {
        // Base URLs are tried in list order, and the first HTTP 200 whose body parses wins.
        for (baseUrl in urlList) {
            try {
                // The path is appended directly, so a base URL ending in a slash produces a double
                // slash.
                val url = URL("$baseUrl$UPDATE_URL_LIST_PATH")
                Log.d(TAG, "嘗試從 $url 獲取更新 URL 清單")
                
                val connection = url.openConnection() as HttpURLConnection
                // Each base URL can take up to 10 s to connect plus 10 s to read, so the
                // worst-case wait grows with the list length.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                // 添加加密版本标头
                connection.setRequestProperty("Encryption-Version", "1.0")
                
                try {
                    // Reading responseCode is what actually sends the request.
                    val responseCode = connection.responseCode
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // 获取加密的响应内容
                        val encryptedResponse = connection.inputStream.bufferedReader().use { it.readText() }
                        
                        // 解密响应内容
                        val decryptedResponse = EncryptionUtils.decryptResponseData(encryptedResponse)
                        
                        // The decrypted text must be a JSON array of objects. A parse error or a
                        // non-object element throws, which drops this response and moves on to the
                        // next base URL.
                        val jsonArray = JSONArray(decryptedResponse)
                        val newUrls = mutableListOf<String>()
                        
                        for (i in 0 until jsonArray.length()) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            // Elements with a missing or empty url are skipped.
                            val urlValue = jsonObject.optString("url", "")
                            if (urlValue.isNotEmpty()) {
                                newUrls.add(urlValue)
                            }
                        }
                        
                        Log.d(TAG, "成功獲取更新 URL 清單: $newUrls")
                        return@withContext newUrls
                    } else {
                        Log.w(TAG, "從 $baseUrl 獲取清單失敗，HTTP 響應碼: $responseCode")
                    }
                } finally {
                    // Runs both on the successful return and on a non-200 response.
                    connection.disconnect()
                }
            } catch (ex: Exception) {
                Log.w(TAG, "從 $baseUrl 獲取清單失敗", ex)
                // 繼續嘗試下一個 URL
            }
        }
        // Reached only when every base URL failed or the list was empty.
        return@withContext null
    }
}
