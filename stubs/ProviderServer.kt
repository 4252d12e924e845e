/*
 * Stand-in for an IPTV provider's web server, on 127.0.0.1 at a free port: serves the files under
 * stubs/data/ (M3U playlists such as /provider/playlist.m3u and the small stream files they name)
 * answers the Xtream player API (XtreamPlayerApi, from stubs/data/xtream.json) with its stream paths, and
 * answers 404 with a short text body for anything else. Every request's path and headers are
 * recorded, so a test can see which headers reached a stream request. [delayMs] holds responses
 * back, like a slow provider.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class ProviderServer(private val dataDir: File = File("stubs/data")) : Closeable {
    data class Request(val path: String, val headers: Map<String, String>)

    val requests = CopyOnWriteArrayList<Request>()
    @Volatile var delayMs = 0L

    private val executor = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { serveFile(it) }
        // Xtream provider: the player API and its stream paths.
        val xtream = XtreamPlayerApi(File(dataDir, "xtream.json"))
        listOf("/player_api.php", "/live/", "/movie/", "/series/").forEach { path ->
            createContext(path) { record(it); xtream.handle(it) }
        }
        executor = this@ProviderServer.executor
        start()
    }

    val baseUrl = "http://127.0.0.1:${server.address.port}"

    fun url(path: String) = "$baseUrl/${path.removePrefix("/")}"

    private fun serveFile(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        record(exchange)
        if (delayMs > 0) Thread.sleep(delayMs)
        val root = dataDir.canonicalFile
        val file = File(root, path).canonicalFile
        if (!file.isFile || !file.path.startsWith(root.path + File.separator)) {
            send(exchange, 404, "text/plain", "Not found: $path".toByteArray())
        } else {
            val type = when (file.extension.lowercase()) {
                "m3u" -> "audio/x-mpegurl"
                "m3u8" -> "application/vnd.apple.mpegurl"
                "ts" -> "video/mp2t"
                else -> "application/octet-stream"
            }
            send(exchange, 200, type, file.readBytes())
        }
    }

    private fun record(exchange: HttpExchange) {
        requests += Request(exchange.requestURI.path, exchange.requestHeaders.mapValues { it.value.joinToString(",") })
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }
}
