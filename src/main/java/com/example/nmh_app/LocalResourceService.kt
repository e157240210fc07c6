/*
 * Serves files from a local directory as WebView responses. loadLocalAsset maps a request path to
 * a file under webrootDir, filling in index.html or an .html extension, and returns it with a MIME
 * type chosen by extension. A missing file, a path resolving outside the directory or any
 * exception all yield the same "404 Not Found" page instead of an error. create301Redirect builds
 * an HTML page that redirects with script and shows a link as fallback.
 */
package com.example.nmh_app

import android.text.TextUtils
import android.util.Log
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream

class LocalResourceService(
    private val webrootDir: File
) {
    
    fun loadLocalAsset(path: String): WebResourceResponse? {
        return try {
            // 移除開頭的斜線
            var assetPath = if (path.startsWith("/")) {
                // Only one leading slash is removed: "/a/b" becomes "a/b".
                path.substring(1)
            } else {
                path
            }
            
            // 如果資源路徑為空，使用 index.html
            if (assetPath.isEmpty()) {
                // An empty path or a bare "/" serves the root index.html.
                assetPath = "index.html"
            }
            
            // 如果路徑以 / 結尾，添加 index.html
            if (assetPath.endsWith("/")) {
                // "docs/" becomes "docs/index.html", "about" becomes "about.html", and "app.js" is
                // left as is.
                assetPath = "${assetPath}index.html"
            } else if (!assetPath.endsWith("/") && !assetPath.hasFileExtension()) {
                // 沒有副檔名時添加 .html
                assetPath = "${assetPath}.html"
            }
            
            // 建構檔案路徑
            val file = File(webrootDir, assetPath)
            
            // 檢查檔案是否存在
            if (!file.exists() || !file.isFile) {
                // The existence check runs before the containment check, and both failures give
                // the same page.
                return create404Response()
            }
            
            // 安全檢查：確保檔案在 webroot 目錄內
            if (!file.canonicalPath.startsWith(webrootDir.canonicalPath + File.separator)) {
                // The canonical path resolves ".." and symlinks, so "../x.html" lands outside and
                // is refused. Appending the separator stops a sibling directory whose name merely
                // starts with the webroot's name from matching.
                Log.w(TAG, "不安全的路徑: ${file.absolutePath}")
                return create404Response()
            }
            
            // 讀取檔案
            val inputStream = FileInputStream(file)
            
            // 根據副檔名設定 MIME 類型
            val mimeType = getMimeType(assetPath)
            
            // UTF-8 is declared for every type, including images and fonts.
            WebResourceResponse(mimeType, "UTF-8", inputStream)
        } catch (e: Exception) {
            Log.e(TAG, "載入本地資源失敗", e)
            create404Response()
        }
    }
    
    fun create301Redirect(location: String): WebResourceResponse {
        // 分別為 JS 字串與 HTML 內容轉義目標位址
        val jsLocation = location.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\u003C")
            .replace("\n", "\\n").replace("\r", "\\r")
        // The location is escaped once per context. For the single-quoted JS string, backslashes
        // go first so added escapes are not doubled, then quotes, "<" so "</script>" cannot close
        // the tag, and line breaks. For the href and link text it is HTML-encoded.
        val htmlLocation = TextUtils.htmlEncode(location)
        val html = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <title>Redirecting...</title>
                <script>
                    window.location.replace('$jsLocation');
                </script>
            </head>
            <body>
                <p>Redirecting to <a href="$htmlLocation">$htmlLocation</a>...</p>
            </body>
            </html>
        """.trimIndent()
        
        val inputStream = ByteArrayInputStream(html.toByteArray(Charsets.UTF_8))
        // This is a normal page with no redirect status of its own. The redirect happens only when
        // the page's script runs or the link is followed.
        return WebResourceResponse("text/html", "UTF-8", inputStream)
    }
    
    fun create404Response(): WebResourceResponse {
        val html = "<html><body><h1>404 Not Found</h1></body></html>"
        val inputStream = ByteArrayInputStream(html.toByteArray(Charsets.UTF_8))
        return WebResourceResponse("text/html", "UTF-8", inputStream)
    }
    
    private fun String.hasFileExtension(): Boolean {
        val lastDot = lastIndexOf('.')
        val lastSlash = lastIndexOf('/')
        // The dot must come after the last slash and not sit at index 0. So "a.b/c" and
        // ".htaccess" give false, while "dir/.env" gives true, since 4 > 3.
        return lastDot > lastSlash && lastDot > 0
    }
    
    private fun getMimeType(path: String): String {
        return when {
            // Suffixes are matched case-sensitively, so "X.PNG" falls through to text/plain.
            path.endsWith(".html") || path.endsWith(".htm") -> "text/html"
            path.endsWith(".css") -> "text/css"
            path.endsWith(".js") -> "application/javascript"
            path.endsWith(".json") -> "application/json"
            path.endsWith(".png") -> "image/png"
            path.endsWith(".jpg") || path.endsWith(".jpeg") -> "image/jpeg"
            path.endsWith(".gif") -> "image/gif"
            path.endsWith(".svg") -> "image/svg+xml"
            path.endsWith(".ico") -> "image/x-icon"
            path.endsWith(".woff") -> "font/woff"
            path.endsWith(".woff2") -> "font/woff2"
            path.endsWith(".ttf") -> "font/ttf"
            path.endsWith(".eot") -> "application/vnd.ms-fontobject"
            else -> "text/plain"
        }
    }
    
    companion object {
        private const val TAG = "LocalResourceService"
    }
}
