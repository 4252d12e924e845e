/*
 * Serializable description of an available update: version, APK URL, target package and optional
 * checksum and size.
 */
package com.example.firem3u.data

import kotlinx.serialization.Serializable

@Serializable
data class UpdateManifest(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val packageName: String = "com.firem3u.app",
    val sha256: String? = null,
    val sizeBytes: Long? = null,
)
