package com.example.firem3u.model

import java.security.MessageDigest
import kotlinx.serialization.Serializable

/** A saved provider: an M3U playlist (url), an Xtream server (url, username, password) or the demo library. */
@Serializable
data class IptvConnection(
    val id: String,
    val name: String,
    val type: ConnectionType,
    val url: String = "",
    val username: String? = null,
    val password: String? = null,
    val enabled: Boolean = true,
) {
    /** The playlist URL of an M3U connection. */
    val m3uUrl: String? get() = url.takeIf { type == ConnectionType.M3U }

    /** What identifies the catalog a connection serves: its kind and where and as whom it is fetched. */
    val cacheIdentity: String get() = listOf(id, type.name, url, username.orEmpty(), password.orEmpty()).joinToString("\u0000")

    /** Changes whenever the URL or the credentials change, so cached catalogs of an edited connection are dropped. */
    fun fingerprint(): String = MessageDigest.getInstance("SHA-256")
        .digest(cacheIdentity.toByteArray())
        .joinToString("") { "%02x".format(it) }
}
