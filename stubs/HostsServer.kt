// Stand-in for the fixed outside hosts that stubs/data/hosts names as this machine (the JVM's jdk.net.hosts.file):
// one HTTPS server on port 443 of 127.0.0.1 with the key made by stubs/data/update-tls.sh, whose certificate carries
// each such host name. https://<host>/<path> gets the file stubs/data/<host>/<path> (the demo library's streams on
// test-streams.mux.dev, the Open IPTV Test playlist on iptv-org.github.io), or what a handler set for that host
// answers (UpdateServer), else 404. Every request's host, path and headers are recorded.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class HostsServer(private val dataDir: File = File("stubs/data")) : Closeable {
    data class Request(val host: String, val path: String, val headers: Map<String, String>)

    val requests = CopyOnWriteArrayList<Request>()
    private val handlers = ConcurrentHashMap<String, HttpHandler>()
    private val executor = Executors.newCachedThreadPool()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(serverContext())
        createContext("/") { exchange ->
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            requests += Request(host, exchange.requestURI.path, exchange.requestHeaders.mapValues { it.value.joinToString(",") })
            handlers[host]?.handle(exchange) ?: serveFile(exchange, host)
        }
        executor = this@HostsServer.executor
        start()
    }

    /** Answers every request for [host] with [handler] instead of files. */
    fun handle(host: String, handler: HttpHandler) {
        handlers[host] = handler
    }

    private fun serveFile(exchange: HttpExchange, host: String) {
        // Data files may be links to shared ones elsewhere under stubs/data.
        val root = dataDir.canonicalFile
        val file = File(File(root, host), exchange.requestURI.path).canonicalFile
        if (host.isEmpty() || !file.isFile || !file.path.startsWith(root.path + File.separator)) {
            send(exchange, 404, "text/plain", "Not found: ${exchange.requestURI.path}".toByteArray())
        } else {
            val type = mapOf("m3u" to "audio/x-mpegurl", "m3u8" to "application/vnd.apple.mpegurl", "ts" to "video/mp2t")
            send(exchange, 200, type[file.extension.lowercase()] ?: "application/octet-stream", file.readBytes())
        }
    }

    fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) = exchange.use {
        it.responseHeaders.add("Content-Type", type)
        it.sendResponseHeaders(status, body.size.toLong())
        it.responseBody.write(body)
    }

    private fun serverContext(): SSLContext {
        val keys = KeyStore.getInstance("PKCS12")
        File("target/stub-tls/server.p12").inputStream().use { keys.load(it, PASSWORD) }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        // Robolectric puts Conscrypt first; "TLS" is a protocol name every provider has.
        return SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private companion object {
        val PASSWORD = "changeit".toCharArray()
    }
}
