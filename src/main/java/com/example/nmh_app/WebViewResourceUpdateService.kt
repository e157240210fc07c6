/*
 * Keeps a local webroot directory of WebView assets in step with a package published on remote
 * servers. checkVersionAndUpdate asks each base URL in turn for the latest version record and
 * compares it with the version stored in the webroot's version.json. It returns the remote record
 * only when an update is due, and it turns every failure into null so the caller keeps its local
 * files. The caller passes that record to downloadAndInstall, which downloads the ZIP into the
 * cache directory, extracts it into a sibling directory that then replaces the webroot, and writes
 * version.json last. All work runs on Dispatchers.IO, and install failures are rethrown to the
 * caller.
 */
package com.example.nmh_app

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * WebView 資源更新服務
 * 負責從遠端伺服器下載並更新 WebView 資源檔案
 */
object WebViewResourceUpdateService {

    private const val TAG = "WebViewVersionService"
    private const val VERSION_FILE = "version.json"
    /**
     * Appended to each base URL by plain string concatenation, with no separator added or removed.
     */
    private const val VERSION_LATEST_PATH = "/api/share/webviewVersion/latest?site=LEGACY_MH"
    /**
     * The name inside the cache directory is fixed, so each download replaces the previous file
     * and only one package sits there at a time.
     */
    private const val TEMP_ZIP_FILE = "package.zip"

    /**
     * 版本檢查並判斷是否需要更新
     * @param context Application Context
     * @param webrootDir webroot 目錄
     * @return VersionInfo 如果需要更新則返回版本資訊，否則返回 null
     */
    suspend fun checkVersionAndUpdate(
        context: Context,
        webrootDir: File
    ): VersionInfo? = withContext(Dispatchers.IO) {
        // Any unexpected exception is logged and turned into null, the same answer as "no update",
        // so callers cannot tell a failed check from an up-to-date webroot.
        try {
            // 1. 嘗試向遠端取得資訊
            val remoteVersionInfo = downloadVersionInfo()
            if (remoteVersionInfo == null) {
                Log.w(TAG, "無法獲取遠端版本資訊，將使用本地資源")
                return@withContext null
            }

            // 2. 讀取本地版本資訊
            val localVersionFile = File(webrootDir, VERSION_FILE)
            // A missing, unreadable or malformed version.json, or one without a version key,
            // yields an empty string, which the check below treats as needing an update.
            val localVersion = if (localVersionFile.exists()) {
                try {
                    val json = localVersionFile.readText()
                    JSONObject(json).optString("version", "")
                } catch (e: Exception) {
                    Log.w(TAG, "讀取本地版本失敗", e)
                    ""
                }
            } else {
                ""
            }

            // 3. 判斷版本是否需要更新
            // 判斷兩者的版本是否一致 (一致--->繼續使用本地資源, 不一致--->返回遠端版本資訊)
            val needsUpdate = localVersion.isEmpty() ||
                    localVersion != remoteVersionInfo.version ||
                    !webrootDir.exists()

            // The comparison is plain string inequality, not an ordering, so a remote version that
            // differs in either direction, newer or older, triggers an update.
            if (needsUpdate) {
                Log.d(TAG, "需要更新: 本地版本=$localVersion, 遠端版本=${remoteVersionInfo.version}")
                return@withContext remoteVersionInfo
            } else {
                Log.d(TAG, "無需更新: 本地版本=$localVersion, 遠端版本=${remoteVersionInfo.version}")
                return@withContext null
            }
        } catch (e: Exception) {
            Log.e(TAG, "版本檢查失敗，將使用本地資源", e)
            return@withContext null
        }
    }

    /**
     * 從多個 URL 中依序取得有效的版本資訊
     * @return VersionInfo 如果所有 URL 都失敗則返回 null（不拋出例外，讓呼叫端透明處理）
     */
    private suspend fun downloadVersionInfo(): VersionInfo? = withContext(Dispatchers.IO) {
        // Base URLs are tried in list order and the first complete record wins; an empty list goes
        // straight to the null return.
        val urls = UpdateUrlService.getUrlList()
        for (baseUrl in urls) {
            var versionConnection: HttpURLConnection? = null
            try {
                val versionUrl = URL("$baseUrl$VERSION_LATEST_PATH")
                Log.d(TAG, "嘗試從 $versionUrl 下載版本資訊")
                
                versionConnection = versionUrl.openConnection() as HttpURLConnection
                // Each unreachable host can cost at least the 10-second connect timeout before the
                // loop moves on, so a long list of dead hosts delays the caller accordingly.
                versionConnection.connectTimeout = 10000
                versionConnection.readTimeout = 10000

                // 回應內容為加密資料，需在讀取後解密
                versionConnection.setRequestProperty("Encryption-Version", "1.0")

                // Reading responseCode sends the request; any status other than 200 is logged and
                // the loop continues with the next base URL.
                val versionResponseCode = versionConnection.responseCode
                if (versionResponseCode == HttpURLConnection.HTTP_OK) {
                    val latestResponse = versionConnection.inputStream.bufferedReader().use { it.readText() }
                    // The body is passed through EncryptionUtils.decryptResponseData before JSON
                    // parsing; a decryption or parse failure throws, is caught below, and only
                    // that base URL is skipped.
                    val latestData = JSONObject(EncryptionUtils.decryptResponseData(latestResponse))
                    val version = latestData.optString("version", "")
                    val downloadUrl = latestData.optString("downloadUrl", "")
                    
                    // Both fields must be non-empty; a record missing either one is logged and
                    // skipped rather than returned as a partial VersionInfo.
                    if (version.isNotEmpty() && downloadUrl.isNotEmpty()) {
                        Log.d(TAG, "成功從 $baseUrl 獲取版本資訊: version=$version, downloadUrl=$downloadUrl")
                        return@withContext VersionInfo(version = version, downloadUrl = downloadUrl)
                    } else {
                        Log.w(TAG, "從 $baseUrl 獲取的版本資訊不完整: version=$version, downloadUrl=$downloadUrl")
                    }
                } else {
                    Log.w(TAG, "從 $baseUrl 下載版本資訊失敗，HTTP 響應碼: $versionResponseCode")
                }
            } catch (e: Exception) {
                Log.w(TAG, "從 $baseUrl 下載版本資訊失敗", e)
            } finally {
                // Runs on every path, including the early return from inside the loop, so each
                // attempt's connection is released before the next one opens.
                versionConnection?.disconnect()
            }
        }
        
        // 所有 URL 都失敗，返回 null（不拋出例外，讓呼叫端透明處理）
        Log.e(TAG, "所有更新 URL 都無法獲取版本資訊")
        return@withContext null
    }

    /**
     * 下載並安裝新版本
     * @param context Context
     * @param versionInfo 版本資訊
     * @param webrootDir webroot 目錄
     * @throws Exception 下載或安裝失敗
     */
    suspend fun downloadAndInstall(
        context: Context,
        versionInfo: VersionInfo,
        webrootDir: File
    ) = withContext(Dispatchers.IO) {
        // The steps run strictly in order: a failure in download or extraction throws before
        // saveVersion runs, so no new version is recorded for a package that was not installed.
        try {
            // 1. 下載 ZIP 檔案
            val zipFile = downloadFile(context, versionInfo.downloadUrl)

            // 2. 解壓縮到 webroot
            extractZip(zipFile, webrootDir)

            // 3. 刪除暫存 ZIP
            zipFile.delete()

            // 4. 儲存版本資訊
            saveVersion(versionInfo, webrootDir)

            Log.d(TAG, "資源更新成功")
        } catch (e: Exception) {
            Log.e(TAG, "下載或安裝失敗", e)
            // Rethrown so the caller sees the failure; the temporary ZIP is not deleted on this
            // path, but the next downloadFile removes it before writing.
            throw e
        }
    }

    /**
     * 下載檔案
     * @param context Context
     * @param urlString 下載 URL
     * @return 下載的檔案
     * @throws Exception 下載失敗
     */
    private suspend fun downloadFile(context: Context, urlString: String): File = withContext(Dispatchers.IO) {
        val url = URL(urlString)
        // This request uses 30-second timeouts and sends no encryption header; the URL comes
        // verbatim from the remote version record.
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 30000
        connection.readTimeout = 30000
        
        try {
            val responseCode = connection.responseCode
            // contentType may be null, and a null value skips the Content-Type test below, leaving
            // validation to the size and header checks.
            val contentType = connection.contentType
            
            // 檢查 HTTP 響應碼
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "下載失敗，HTTP 響應碼: $responseCode")
                throw Exception("系統更新失敗，請稍後再試")
            }
            
            // 檢查 Content-Type 是否為 ZIP 格式
            if (contentType != null && !contentType.contains("zip") && !contentType.contains("octet-stream")) {
                // Only the first 200 characters of the rejected body go to the log, to show what
                // the server sent instead of an archive.
                val errorContent = connection.inputStream.bufferedReader().readText().take(200)
                Log.e(TAG, "Content-Type 不是 ZIP 格式: $contentType, 響應內容預覽: $errorContent")
                throw Exception("系統更新失敗，請稍後再試")
            }
            
            val tempZipFile = File(context.cacheDir, TEMP_ZIP_FILE)

            // 如果檔案已存在，先刪除
            if (tempZipFile.exists()) {
                tempZipFile.delete()
            }

            // 下載檔案
            val contentLength = connection.contentLength
            // Counted as Long while contentLength is an Int; contentLength is -1 when no length is
            // known, and then the size comparison below is skipped.
            var bytesRead: Long = 0

            connection.inputStream.use { input ->
                FileOutputStream(tempZipFile).use { output ->
                    val buffer = ByteArray(8192)
                    var bytes: Int
                    while (input.read(buffer).also { bytes = it } != -1) {
                        output.write(buffer, 0, bytes)
                        bytesRead += bytes
                    }
                    output.flush()
                    // Flush then sync pushes the bytes through to the storage device before the
                    // file is closed.
                    output.fd.sync()
                }
            }
            
            // 檢查下載的檔案大小
            if (contentLength > 0 && bytesRead != contentLength.toLong()) {
                // Example: a server announcing 1,048,576 bytes whose stream ends after 1,000,000
                // bytes fails here, and the partial file is deleted.
                Log.e(TAG, "下載不完整: 預期 $contentLength bytes，實際 $bytesRead bytes")
                tempZipFile.delete()
                throw Exception("系統更新失敗，請稍後再試")
            }
            
            // 檢查檔案是否存在且不為空
            if (!tempZipFile.exists() || tempZipFile.length() == 0L) {
                // Reached when no length was announced and the body was empty; that empty file
                // stays in the cache until the next download deletes it.
                throw Exception("系統更新失敗，請稍後再試")
            }
            
            // 驗證 ZIP 檔案格式（檢查檔案頭魔數）
            // ZIP 檔案的魔數應該是 PK (0x50 0x4B) 開頭，第三個位元組可能是 0x03 0x04 (本地檔案頭) 或 0x05 0x06 (EOCD)
            tempZipFile.inputStream().use { input ->
                val header = ByteArray(4)
                // Fewer than four bytes from this first read is treated as too small, and the file
                // is deleted.
                val headerBytesRead = input.read(header)
                if (headerBytesRead < 4) {
                    Log.e(TAG, "檔案太小，不是有效的 ZIP 文件")
                    tempZipFile.delete()
                    throw Exception("系統更新失敗，請稍後再試")
                }
                // 檢查前兩個位元組是否為 PK (0x50 0x4B)
                val isZipMagic = header[0].toInt() == 0x50 && header[1].toInt() == 0x4B
                // 第三個位元組應該是 0x03 0x04 (本地檔案頭) 或 0x05 0x06 (EOCD)
                val isValidZipHeader = isZipMagic && (header[2].toInt() == 0x03 || header[2].toInt() == 0x05)
                // Only the first three bytes are inspected; the fourth byte is never compared.
                if (!isValidZipHeader) {
                    val headerHex = header.joinToString(" ") { "%02X".format(it) }
                    // 嘗試讀取文件內容的前幾行來了解錯誤（重置流位置）
                    input.channel.position(0)
                    // The stream was rewound through its FileChannel, so the preview of up to 500
                    // characters starts at the very beginning of the file rather than after the
                    // four header bytes.
                    val errorContent = input.bufferedReader().readText().take(500)
                    Log.e(TAG, "檔案頭錯誤: $headerHex (應為 50 4B 03/05 xx), 文件內容預覽: $errorContent")
                    tempZipFile.delete()
                    throw Exception("系統更新失敗，請稍後再試")
                }
            }

            // The returned file has passed every check; deleting it after extraction is left to
            // downloadAndInstall.
            return@withContext tempZipFile
        } finally {
            connection.disconnect()
        }
    }

    /**
     * 解壓縮 ZIP 檔案
     * @param zipFile ZIP 檔案
     * @param targetDir 目標目錄
     * @throws Exception 解壓縮失敗
     */
    private suspend fun extractZip(zipFile: File, targetDir: File) = withContext(Dispatchers.IO) {
        // Checked again here, so extraction fails fast on a missing or empty package whatever the
        // caller passes in.
        if (!zipFile.exists() || zipFile.length() == 0L) {
            throw Exception("系統更新失敗，請稍後再試")
        }

        // 先解壓到暫存目錄，成功後才取代現有目錄，失敗時保留原本可用的資源
        val extractDir = File(targetDir.parentFile, targetDir.name + ".new")
        // A sibling named after the webroot plus ".new" that was left by an interrupted earlier
        // run is wiped, so stale files cannot mix with the new package.
        if (extractDir.exists()) {
            extractDir.deleteRecursively()
        }
        extractDir.mkdirs()

        // These counts feed the empty-package check and the success log; directory entries alone
        // do not count as content.
        var fileCount = 0
        var dirCount = 0

        try {
            // 解壓縮
            ZipFile(zipFile).use { zip ->
                val entries = zip.entries()
                while (entries.hasMoreElements()) {
                    val entry: ZipEntry = entries.nextElement()
                    val entryDest = File(extractDir, entry.name)

                    // 防止路徑遍歷攻擊
                    val entryPath = entryDest.canonicalPath
                    val targetPath = extractDir.canonicalPath
                    // Each entry's canonical path must equal the extraction directory or lie
                    // beneath it; a name with .. segments that climbs above it aborts the whole
                    // extraction before anything replaces the webroot.
                    if (entryPath != targetPath && !entryPath.startsWith(targetPath + File.separator)) {
                        Log.e(TAG, "不安全的 ZIP 條目: ${entry.name}")
                        throw Exception("系統更新失敗，請稍後再試")
                    }

                    if (entry.isDirectory) {
                        entryDest.mkdirs()
                        dirCount++
                    } else {
                        // Parent directories are created here because an archive need not list a
                        // directory entry before the files inside it.
                        entryDest.parentFile?.mkdirs()
                        zip.getInputStream(entry).use { input ->
                            FileOutputStream(entryDest).use { output ->
                                val buffer = ByteArray(8192)
                                var bytes: Int
                                while (input.read(buffer).also { bytes = it } != -1) {
                                    output.write(buffer, 0, bytes)
                                }
                                output.flush()
                                output.fd.sync()
                            }
                        }
                        fileCount++
                    }
                }
            }

            // An archive holding only directories, or nothing at all, is rejected before the
            // current webroot is touched.
            if (fileCount == 0) {
                Log.e(TAG, "ZIP 檔案中沒有檔案")
                throw Exception("系統更新失敗，請稍後再試")
            }
            // The old webroot is deleted only after every entry has been written, and the new
            // directory is then renamed into its place; renameTo reports failure by returning
            // false, not by throwing.
            targetDir.deleteRecursively()
            if (!extractDir.renameTo(targetDir)) {
                throw Exception("系統更新失敗，請稍後再試")
            }
            
            Log.d(TAG, "解壓縮成功: $fileCount 個檔案, $dirCount 個目錄")
        } catch (e: ZipException) {
            // ZipFile throws ZipException for a corrupt archive; both catch branches remove the
            // partial extraction directory and rethrow the same message with the original
            // exception as cause.
            Log.e(TAG, "ZIP 格式錯誤", e)
            if (extractDir.exists()) {
                extractDir.deleteRecursively()
            }
            throw Exception("系統更新失敗，請稍後再試", e)
        } catch (e: Exception) {
            Log.e(TAG, "解壓縮失敗", e)
            if (extractDir.exists()) {
                extractDir.deleteRecursively()
            }
            throw Exception("系統更新失敗，請稍後再試", e)
        }
    }

    /**
     * 儲存版本資訊
     * @param versionInfo 版本資訊
     * @param webrootDir webroot 目錄
     */
    private suspend fun saveVersion(versionInfo: VersionInfo, webrootDir: File) = withContext(Dispatchers.IO) {
        // Failures here are only logged, not rethrown, so downloadAndInstall still reports
        // success; the next checkVersionAndUpdate then finds no readable version and reports the
        // update as due again.
        try {
            val versionFile = File(webrootDir, VERSION_FILE)
            webrootDir.mkdirs()
            // downloadUrl is stored as well, but checkVersionAndUpdate reads back only the version
            // key.
            val json = JSONObject().apply {
                put("version", versionInfo.version)
                put("downloadUrl", versionInfo.downloadUrl)
            }.toString()
            versionFile.writeText(json)
            Log.d(TAG, "版本資訊已儲存: version=${versionInfo.version}")
        } catch (e: Exception) {
            Log.e(TAG, "儲存版本資訊失敗", e)
        }
    }
}
