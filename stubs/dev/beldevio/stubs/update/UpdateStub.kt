/*
 * Stands in for the release host behind UpdateChecker / UpdateDownloader: GET /releases/latest
 * answers in the GitHub releases shape (tag_name, name, body as the notes, one .apk asset with its
 * browser_download_url and size), and GET /download/<name> serves an APK-sized file of that size
 * with a Content-Length. [chunkDelayMs] slows the file down so a download can be watched or
 * cancelled half-way.
 */
package dev.beldevio.stubs.update

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class UpdateStub(
    listen: Int = 0,
    val tag: String = "v0.2.0",
    private val notes: String = "- 修了一些问题",
    val apkSize: Int = 6 * 1024 * 1024,
    private val chunkDelayMs: Long = 0,
) : AutoCloseable {

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), listen), 0)

    val port: Int get() = server.address.port
    val api: String get() = "http://127.0.0.1:$port/releases/latest"
    private val apkName get() = "BeldeVio-${tag.removePrefix("v")}.apk"

    /** The file's bytes: a repeating pattern, so a download can be checked byte for byte. */
    fun byteAt(i: Int): Byte = (i * 31 + 7).toByte()

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/releases/latest") { ex ->
            val json = buildJsonObject {
                put("tag_name", tag)
                put("name", tag)
                put("body", notes)
                put("html_url", "http://127.0.0.1:$port/releases/tag/$tag")
                put("assets", buildJsonArray {
                    add(buildJsonObject {
                        put("name", apkName)
                        put("size", apkSize)
                        put("content_type", "application/vnd.android.package-archive")
                        put("browser_download_url", "http://127.0.0.1:$port/download/$apkName")
                    })
                })
            }.toString().toByteArray()
            ex.responseHeaders.set("Content-Type", "application/json")
            ex.sendResponseHeaders(200, json.size.toLong())
            ex.responseBody.write(json)
            ex.responseBody.close()
        }
        server.createContext("/download/") { ex ->
            if (ex.requestURI.path != "/download/$apkName") {
                ex.sendResponseHeaders(404, -1)
                ex.close()
                return@createContext
            }
            ex.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
            ex.sendResponseHeaders(200, apkSize.toLong())
            // A client that hangs up mid-file ends the write with an IOException; nothing to do.
            // (No `use` here: its suppressed-exception path loads android.os.Build outside a
            // Robolectric sandbox, which breaks later sandboxed tests in the same JVM.)
            val out = ex.responseBody
            runCatching {
                val buf = ByteArray(64 * 1024)
                var sent = 0
                while (sent < apkSize) {
                    val n = minOf(buf.size, apkSize - sent)
                    for (k in 0 until n) buf[k] = byteAt(sent + k)
                    out.write(buf, 0, n)
                    sent += n
                    if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs)
                }
            }
            runCatching { out.close() }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
