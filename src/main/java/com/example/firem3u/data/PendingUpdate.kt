package com.example.firem3u.data

/** Details of an available app update. */
data class PendingUpdate(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String?,
    val sizeBytes: Long?,
)
