/*
 * Checks a remote endpoint for the latest app version and, when it differs from the installed one,
 * downloads the APK and hands it to the system installer. checkVersionAndUpdate calls
 * downloadVersionInfo, which tries each base URL from UpdateUrlService in turn, decrypts the body
 * through EncryptionUtils and parses a version and a download URL. A non-null result is what the
 * caller passes to downloadAndInstall. That method streams the file to a fixed path, checks its
 * length, package name and signatures, then opens it through a FileProvider URI. Network and file
 * work run on Dispatchers.IO, and the object keeps no mutable state besides that shared file.
 */
package com.example.nmh_app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * APK 自動更新服務
 */
object APKUpdateService {
    private const val TAG = "APKUpdateService"
    /**
     * Appended as-is to every base URL, so a base that ends in a slash produces a double slash.
     */
    private const val VERSION_LATEST_PATH = "/api/share/apkVersion/latest?site=LEGACY_MH"
    /**
     * One fixed file name, so each download deletes and replaces the file left by the previous
     * one.
     */
    private const val TEMP_APK_FILE = "update.apk"

    /**
     * 檢查版本並更新
     * @param context Context
     * @return VersionInfo? 版本資訊，如果無需更新或發生錯誤則返回 null
     */
    suspend fun checkVersionAndUpdate(context: Context): VersionInfo? {
        // Every exception inside becomes null, so null covers both "already current" and "check
        // failed".
        return withContext(Dispatchers.IO) {
            try {
                // 1. 從遠端獲取版本資訊
                val remoteVersionInfo = downloadVersionInfo() ?: run {
                    Log.w(TAG, "無法獲取遠端版本資訊")
                    return@withContext null
                }

                // 2. 獲取本地版本
                val localVersion = try {
                    val packageInfo = context.packageManager.getPackageInfo(
                        context.packageName,
                        0
                    )
                    // A null versionName, or one that cannot be read, becomes "", and the empty
                    // check below then always reports an update.
                    packageInfo.versionName ?: ""
                } catch (e: Exception) {
                    Log.w(TAG, "無法獲取當前版本", e)
                    ""
                }

                // 3. 比較版本
                val needsUpdate = localVersion.isEmpty() || localVersion != remoteVersionInfo.version

                // Plain string inequality, not ordering: local "1.2.0" against remote "1.1.9"
                // still counts as an update, and so does "1.2" against "1.2.0".
                if (!needsUpdate) {
                    Log.d(TAG, "無需更新: 本地版本=$localVersion, 遠端版本=${remoteVersionInfo.version}")
                    return@withContext null
                }

                Log.d(TAG, "需要更新: 本地版本=$localVersion, 遠端版本=${remoteVersionInfo.version}")
                // Only reports the newer version; nothing is downloaded until the caller passes
                // this to downloadAndInstall.
                return@withContext remoteVersionInfo
            } catch (e: Exception) {
                Log.e(TAG, "版本檢查失敗", e)
                return@withContext null
            }
        }
    }

    /**
     * 從遠端下載版本資訊
     */
    private suspend fun downloadVersionInfo(): VersionInfo? {
        return withContext(Dispatchers.IO) {
            // List order sets priority: the first base URL that returns a complete record wins,
            // and later ones are never contacted.
            val urls = UpdateUrlService.getUrlList()
            
            for (baseUrl in urls) {
                var connection: HttpURLConnection? = null
                try {
                    val urlString = baseUrl + VERSION_LATEST_PATH
                    val url = URL(urlString)
                    Log.d(TAG, "嘗試從 $url 下載版本資訊")
                    
                    connection = url.openConnection() as HttpURLConnection
                    connection.connectTimeout = 10000 // 10 秒連接超時
                    connection.readTimeout = 10000     // 10 秒讀取超時
                    connection.setRequestProperty("Encryption-Version", "1.0") // 添加加密版本頭
                    
                    val responseCode = connection.responseCode
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // The whole body is read into memory as text, and use closes the reader.
                        // If the decrypted text is not a JSON object, JSONObject throws, and the
                        // catch below moves on to the next URL.
                        val response = connection.inputStream.bufferedReader().use { it.readText() }
                        
                        // 解密回應
                        val decryptedResponse = EncryptionUtils.decryptResponseData(response)
                        
                        // 解析 JSON: {"version": "...", "downloadUrl": "..."}
                        val json = JSONObject(decryptedResponse)
                        // With "" as the default, a missing key and an empty value are treated
                        // alike, and both fields must be non-empty to be accepted.
                        val version = json.optString("version", "")
                        val downloadUrl = json.optString("downloadUrl", "")
                        
                        if (version.isNotEmpty() && downloadUrl.isNotEmpty()) {
                            Log.d(TAG, "成功從 $baseUrl 獲取版本資訊: version=$version, downloadUrl=$downloadUrl")
                            return@withContext VersionInfo(version, downloadUrl)
                        } else {
                            Log.w(TAG, "從 $baseUrl 獲取的版本資訊不完整: version=$version, downloadUrl=$downloadUrl")
                        }
                    } else {
                        Log.w(TAG, "從 $baseUrl 下載版本資訊失敗，HTTP 響應碼: $responseCode")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "從 $baseUrl 下載版本資訊失敗", e)
                    // 繼續嘗試下一個 URL
                } finally {
                    // finally also runs when returning from inside the loop, so the connection is
                    // released on success as well.
                    connection?.disconnect()
                }
            }
            
            // 所有 URL 都失敗
            Log.e(TAG, "所有更新 URL 都無法獲取版本資訊")
            // Reached only when the URL list is empty or every URL failed or returned incomplete
            // data.
            return@withContext null
        }
    }

    /**
     * 下載並安裝 APK
     * @param context Context
     * @param versionInfo VersionInfo 版本資訊
     * @param onProgress ((Long, Long) -> Unit)? 進度回調 (已下載, 總大小)
     * @return Int 啟動安裝後的日誌寫入結果
     */
    suspend fun downloadAndInstall(
        context: Context,
        versionInfo: VersionInfo,
        onProgress: ((Long, Long) -> Unit)? = null
    ): Int {
        return withContext(Dispatchers.IO) {
            try {
                val apkFile = downloadFile(context, versionInfo.downloadUrl, onProgress)
                
                // 安裝 APK
                installApk(context, apkFile)
                // The Int returned is Log.d's byte count, not an install status, because
                // installApk only starts the installer activity and does not wait for it.
                return@withContext Log.d(TAG, "APK 下載成功，開始安裝")
            } catch (e: Exception) {
                Log.e(TAG, "下載或安裝失敗", e)
                // Rethrown so the caller sees the failure; errors raised in downloadFile carry a
                // generic message, and the details are only in the log.
                throw e
            }
        }
    }

    /**
     * 從指定 URL 下載文件（內部方法）
     */
    private suspend fun downloadFile(
        context: Context,
        urlString: String,
        onProgress: ((Long, Long) -> Unit)? = null
    ): File {
        return withContext(Dispatchers.IO) {
                val url = URL(urlString)
                val connection = url.openConnection() as HttpURLConnection
                // These timeouts cover connecting and each single read wait, not the length of the
                // whole download.
                connection.connectTimeout = 30000
                connection.readTimeout = 30000
                
                try {
                    val responseCode = connection.responseCode
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        Log.e(TAG, "下載失敗，HTTP 響應碼: $responseCode")
                        throw Exception("APK 下載失敗，請稍後再試")
                    }

                    val apkFile = File(context.getExternalFilesDir(null), TEMP_APK_FILE)
                    if (apkFile.exists()) {
                        // Deleting first ensures that no stale file from an earlier run is left at
                        // this path.
                        apkFile.delete()
                    }
                    
                    // contentLength is -1 when the server sends no length. The progress callback
                    // then gets -1 as the total, and the size check below is skipped.
                    val totalSize = connection.contentLength.toLong()
                    var downloadedSize = 0L
                    connection.inputStream.use { inputStream ->
                        FileOutputStream(apkFile).use { outputStream ->
                            val buffer = ByteArray(8192)
                            var bytesRead: Int
                            
                            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                                outputStream.write(buffer, 0, bytesRead)
                                downloadedSize += bytesRead
                                // Invoked on the IO thread after every chunk of up to 8192 bytes,
                                // so a callback that updates UI must switch threads itself.
                                onProgress?.invoke(downloadedSize, totalSize)
                            }
                            
                            // 確保所有數據都寫入文件
                            outputStream.flush()
                            // Forces the bytes onto storage before the package manager parses the
                            // file.
                            outputStream.fd.sync()
                        }
                    }

                    // 驗證下載的文件大小是否合理（應該與 Content-Length 一致）
                    if (totalSize > 0 && downloadedSize != totalSize) {
                        // For example, with Content-Length 5000000 and a stream that ends at
                        // 4800000, the partial file is deleted and the download fails.
                        Log.e(TAG, "下載不完整: 預期 $totalSize bytes，實際 $downloadedSize bytes")
                        apkFile.delete() // 刪除不完整的文件
                        throw Exception("APK 下載失敗，請稍後再試")
                    }

                    // Mainly catches the unknown-length case in which zero bytes arrived.
                    if (!apkFile.exists() || apkFile.length() == 0L) {
                        throw Exception("APK 下載失敗，請稍後再試")
                    }

                    // 驗證 APK 的套件名稱與簽章是否與目前安裝的應用程式一致
                    if (!isSignedLikeInstalledApp(context, apkFile)) {
                        Log.e(TAG, "APK 套件名稱或簽章與目前應用程式不符")
                        // The file is deleted so that an APK from a different package or signer is
                        // never handed to the installer.
                        apkFile.delete()
                        throw Exception("APK 下載失敗，請稍後再試")
                    }

                    Log.d(TAG, "APK 下載完成: ${apkFile.absolutePath}, 大小: ${apkFile.length()} bytes")
                    apkFile
                } finally {
                    connection.disconnect()
                }
            }
    }

    /**
     * 檢查 APK 的套件名稱與簽章是否與目前安裝的應用程式相同
     */
    @Suppress("DEPRECATION")
    private fun isSignedLikeInstalledApp(context: Context, apkFile: File): Boolean {
        return try {
            val pm = context.packageManager
            // Returns null when the file cannot be parsed as a package, which counts as a
            // mismatch.
            val archiveInfo = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES)
                ?: return false
            if (archiveInfo.packageName != context.packageName) return false
            val installedInfo = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            val archiveSigs = archiveInfo.signatures?.toSet() ?: return false
            val installedSigs = installedInfo.signatures?.toSet() ?: return false
            // Set equality means every signer must appear on both sides. An empty signer set is
            // rejected, and any exception above counts as a mismatch.
            archiveSigs.isNotEmpty() && archiveSigs == installedSigs
        } catch (e: Exception) {
            Log.w(TAG, "無法驗證 APK 簽章", e)
            false
        }
    }

    /**
     * 安裝 APK
     */
    private fun installApk(context: Context, apkFile: File) {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // NEW_TASK is required because the context passed in may not be an Activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // 設置 FLAG_GRANT_READ_URI_PERMISSION 以授予安裝器讀取文件的權限
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // The authority must match a FileProvider declared with paths that cover the external
            // files directory. Otherwise this throws, and the catch rewraps it as the generic
            // install error.
            val apkUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile
            )

            // 設置數據和類型
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")

            // Returns once the installer screen is launched; the user's confirmation and the
            // install itself are left to the system.
            context.startActivity(intent)
            Log.d(TAG, "啟動 APK 安裝介面")
        } catch (e: Exception) {
            Log.e(TAG, "安裝 APK 失敗", e)
            // 使用通用錯誤訊息
            throw Exception("APK 安裝失敗，請稍後再試", e)
        }
    }
}
