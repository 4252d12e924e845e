package com.example.firem3u.data

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import java.security.MessageDigest
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import kotlin.text.Regex

/**
 * 262144000 = 250 × 1024 × 1024 bytes (250 MiB).
 */
private const val MAX_UPDATE_APK_BYTES = 262144000L
const val UPDATE_APK_HOST = "app-updates.example"
private const val UPDATE_APK_MIME_TYPE = "application/vnd.android.package-archive"
const val UPDATE_MANIFEST_URL = "https://app-updates.example/update.json"
const val UPDATE_PACKAGE_NAME = "com.firem3u.app"

internal val Context.fireM3UUpdateStore: DataStore<Preferences> by preferencesDataStore(name = "firem3u_updates")

/**
 * Every failed check throws IllegalArgumentException with the same generic message, so the cause
 * is not exposed.
 */
fun validateUpdateManifest(
    manifest: UpdateManifest,
    approvedHost: String = UPDATE_APK_HOST,
) {
    require(manifest.versionCode > 0 && manifest.versionName.isNotBlank()) { "Update information is unavailable right now." }
    require(
        manifest.packageName == UPDATE_PACKAGE_NAME &&
            isApprovedUrl(manifest.apkUrl.toHttpUrlOrNull(), approvedHost),
    ) { "Update information is unavailable right now." }
    // sizeBytes is optional, but when present it must be positive.
    require(manifest.sizeBytes?.let { it > 0 } != false) { "Update information is unavailable right now." }
    // An optional checksum must be exactly 64 hex digits, in either case.
    require(manifest.sha256 == null || manifest.sha256.matches(Regex("[0-9a-fA-F]{64}"))) {
        "Update information is unavailable right now."
    }
}

internal fun isApprovedUrl(
    url: HttpUrl?,
    approvedHost: String,
): Boolean {
    url ?: return false
    // An unparseable URL arrives as null and is rejected. Plain http, another host, or a non-443
    // port also fail.
    return url.scheme == "https" && url.host == approvedHost && url.port == 443
}

internal fun UpdateManifest.toPendingUpdate(): PendingUpdate = PendingUpdate(
    versionCode = versionCode,
    versionName = versionName,
    apkUrl = apkUrl,
    sha256 = sha256,
    sizeBytes = sizeBytes,
)

internal fun PackageInfo.longVersionCodeCompat(): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    longVersionCode
} else {
    @Suppress("DEPRECATION") versionCode.toLong()
}

/**
 * Throws IllegalStateException when no signer is readable. Returns lowercase SHA-256 hex per
 * certificate, with duplicates collapsed.
 */
internal fun certificateDigests(packageInfo: PackageInfo): Set<String> {
    val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo.signingInfo?.apkContentsSigners
    } else {
        @Suppress("DEPRECATION") packageInfo.signatures
    }?.toList().orEmpty()
    check(signatures.isNotEmpty()) { "The APK signing certificate could not be read." }
    return signatures.map { signature ->
        MessageDigest.getInstance("SHA-256")
            .digest(signature.toByteArray())
            .toHexString()
    }.toSet()
}

/**
 * Each byte becomes two lowercase hex digits, including negative bytes: 10 gives "0a" and -1 gives
 * "ff".
 */
internal fun ByteArray.toHexString(): String = joinToString(separator = "") { byte -> "%02x".format(byte) }
