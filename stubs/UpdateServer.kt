// Stand-in for the app's update server: on the update host of HostsServer (HTTPS, port 443 of 127.0.0.1, the host
// mapped to it by stubs/data/hosts), serves the update manifest (any path) and the APK file (/firem3u.apk).
// The manifest's size and sha256 are computed from the APK served; the test sets the rest.
package stubs

import java.io.Closeable
import java.security.MessageDigest

class UpdateServer(
    host: String,
    val apk: ByteArray,
    var versionCode: Long,
) : Closeable {
    var packageName = "com.firem3u.app"
    var apkUrl = "https://$host/firem3u.apk"
    val sha256: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    private val server = HostsServer().apply {
        handle(host) {
            if (it.requestURI.path == "/firem3u.apk") send(it, 200, "application/vnd.android.package-archive", apk)
            else send(it, 200, "application/json", manifestJson().toByteArray())
        }
    }

    fun manifestJson() = """{"versionCode":$versionCode,"versionName":"9.$versionCode","apkUrl":"$apkUrl",""" +
        """"packageName":"$packageName","sha256":"$sha256","sizeBytes":${apk.size}}"""

    override fun close() = server.close()
}
