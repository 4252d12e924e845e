package com.example.firem3u.data

/** One completed (or failed) network call with a timing breakdown. */
data class NetworkCallMetric(
    val endpoint: String,
    val statusCode: Int?,
    val responseBytes: Long,
    val dnsMs: Long,
    val connectMs: Long,
    val tlsMs: Long,
    val timeToFirstByteMs: Long,
    val bodyMs: Long,
    val totalMs: Long,
    val failure: String? = null,
)
