// Stand-in for the app's update server: serves the update manifest (any path) and the APK file
// (/firem3u.apk) over HTTPS on port 443 of 127.0.0.1. The run maps the update host to 127.0.0.1
// (stubs/data/hosts, jdk.net.hosts.file) and trusts the key made by stubs/data/update-tls.sh.
// The manifest's size and sha256 are computed from the APK served; the test sets the rest.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class UpdateServer(
    host: String,
    val apk: ByteArray,
    var versionCode: Long,
) : Closeable {
    var packageName = "com.firem3u.app"
    var apkUrl = "https://$host/firem3u.apk"
    val sha256: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(serverContext())
        createContext("/") { send(it, "application/json", manifestJson().toByteArray()) }
        createContext("/firem3u.apk") { send(it, "application/vnd.android.package-archive", apk) }
        start()
    }

    fun manifestJson() = """{"versionCode":$versionCode,"versionName":"9.$versionCode","apkUrl":"$apkUrl",""" +
        """"packageName":"$packageName","sha256":"$sha256","sizeBytes":${apk.size}}"""

    private fun send(exchange: HttpExchange, type: String, body: ByteArray) = exchange.use {
        it.responseHeaders.add("Content-Type", type)
        it.sendResponseHeaders(200, body.size.toLong())
        it.responseBody.write(body)
    }

    private fun serverContext(): SSLContext {
        val keys = KeyStore.getInstance("PKCS12")
        File("target/stub-tls/server.p12").inputStream().use { keys.load(it, PASSWORD) }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        return SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
    }

    override fun close() = server.stop(0)

    private companion object {
        val PASSWORD = "changeit".toCharArray()
    }
}
