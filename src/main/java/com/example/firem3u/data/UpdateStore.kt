/*
 * Keeps one pending update in a preferences DataStore: save writes a manifest's fields under five
 * keys, clear removes them all, and pending maps every store change to a PendingUpdate or null.
 */
package com.example.firem3u.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class UpdateStore(
    private val context: Context,
) {
    private val versionCodeKey = longPreferencesKey("pending_version_code")
    private val versionNameKey = stringPreferencesKey("pending_version_name")
    private val apkUrlKey = stringPreferencesKey("pending_apk_url")
    private val sha256Key = stringPreferencesKey("pending_sha256")
    private val sizeBytesKey = longPreferencesKey("pending_size_bytes")

    /**
     * Emits null unless version code, name and URL are all present; hash and size stay optional
     * and may be null.
     */
    val pending: Flow<PendingUpdate?> = context.fireM3UUpdateStore.data.map { prefs ->
        val code = prefs[versionCodeKey] ?: return@map null
        val name = prefs[versionNameKey] ?: return@map null
        val url = prefs[apkUrlKey] ?: return@map null
        PendingUpdate(
            versionCode = code,
            versionName = name,
            apkUrl = url,
            sha256 = prefs[sha256Key],
            sizeBytes = prefs[sizeBytesKey],
        )
    }

    /**
     * Writes all fields in one edit call; packageName is not stored.
     */
    suspend fun save(manifest: UpdateManifest) {
        context.fireM3UUpdateStore.edit { prefs ->
            prefs[versionCodeKey] = manifest.versionCode
            prefs[versionNameKey] = manifest.versionName
            prefs[apkUrlKey] = manifest.apkUrl
            // A null optional value removes the stored key, so an old hash or size never carries
            // over to a newer manifest.
            manifest.sha256?.let { prefs[sha256Key] = it } ?: prefs.remove(sha256Key)
            manifest.sizeBytes?.let { prefs[sizeBytesKey] = it } ?: prefs.remove(sizeBytesKey)
        }
    }

    /**
     * Removing the three required keys makes pending emit null afterwards.
     */
    suspend fun clear() {
        context.fireM3UUpdateStore.edit { prefs ->
            prefs.remove(versionCodeKey)
            prefs.remove(versionNameKey)
            prefs.remove(apkUrlKey)
            prefs.remove(sha256Key)
            prefs.remove(sizeBytesKey)
        }
    }
}
