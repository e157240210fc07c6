// Stand-in for the app's backend (update servers and API hosts), which can't be had here. Not the real
// service: a small HTTP server on a free localhost port that serves what the app's code calls, built from
// its own address, its files (stubs/webroot, the APK file) and each request.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class StubBackend(
    private val webDir: File = File("stubs/webroot"),
    private val apkFile: File = File("target/resources.ap_")
) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    /** An API host listed beside the real one whose heartbeat always fails. */
    val downHost: String get() = "$url/down"
    /** The LEGACY_MH API host list it hands out. */
    var apiHosts = listOf(downHost, url)
    var healthy = true
    var webVersion = "1"
    var apkVersion = "2.0"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery ?: ""
        when {
            path.endsWith("/api/healthCheck/heartbeat") ->
                reply(exchange, if (healthy && !path.startsWith("/down/")) 200 else 503, "text/plain", "")
            path == "/api/share/apiUrl/list" -> {
                val hosts = if (query.contains("type=LEGACY_MH")) apiHosts else listOf(url)
                encrypted(exchange, JSONArray(hosts.map { JSONObject().put("url", it) }).toString())
            }
            path == "/api/share/webviewVersion/latest" ->
                encrypted(exchange, versionJson(webVersion, "$url/download/webroot.zip"))
            path == "/api/share/apkVersion/latest" ->
                encrypted(exchange, versionJson(apkVersion, "$url/download/app.apk"))
            path == "/download/webroot.zip" -> reply(exchange, 200, "application/zip", zip(webDir))
            path == "/download/app.apk" ->
                reply(exchange, 200, "application/vnd.android.package-archive", apkFile.readBytes())
            path.startsWith("/api/") -> {
                val headers = JSONObject()
                exchange.requestHeaders.forEach { (name, values) -> headers.put(name, values.joinToString(",")) }
                val echo = JSONObject()
                    .put("method", exchange.requestMethod).put("path", path).put("query", query)
                    .put("headers", headers)
                    .put("body", exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                reply(exchange, 200, "application/json", JSONObject().put("data", shiftEncode(echo.toString())).toString())
            }
            else -> reply(exchange, 404, "text/plain", "not found: $path")
        }
    }

    private fun versionJson(version: String, downloadUrl: String) =
        JSONObject().put("version", version).put("downloadUrl", downloadUrl).toString()

    /** `{"data": Base64(AES/CBC/PKCS5Padding, zero IV)}`, as EncryptionUtils.decryptResponseData reads it. */
    private fun encrypted(exchange: HttpExchange, plain: String) {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(AES_KEY.toByteArray(), "AES"), IvParameterSpec(ByteArray(16)))
        val data = Base64.getEncoder().encodeToString(cipher.doFinal(plain.toByteArray(Charsets.UTF_8)))
        reply(exchange, 200, "application/json", JSONObject().put("data", data).toString())
    }

    /** Base64 with its first character moved behind the last non-'=' one, which MHDecoder.decrypt undoes. */
    private fun shiftEncode(text: String): String {
        val base64 = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))
        val body = base64.trimEnd('=')
        return body.substring(1) + body[0] + base64.substring(body.length)
    }

    private fun zip(dir: File): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            dir.walkTopDown().filter { it.isFile }.forEach { file ->
                zip.putNextEntry(ZipEntry(file.relativeTo(dir).invariantSeparatorsPath))
                zip.write(file.readBytes())
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    private fun reply(exchange: HttpExchange, status: Int, contentType: String, body: Any) {
        val bytes = if (body is ByteArray) body else body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    companion object {
        private const val AES_KEY = "YOUR_AES_KEY_16B"
    }
}
