/*
 * Encodes next with each connection passed through credentialCipher.protect, then records
 * connection.id as the default. The connection itself is used only for its id and is not added to
 * the list.
 */
package com.example.firem3u.data

import androidx.datastore.preferences.core.MutablePreferences

import com.example.firem3u.model.IptvConnection

import kotlinx.serialization.builtins.ListSerializer

internal suspend fun ConnectionStore.saveConnection(
    prefs: MutablePreferences,
    next: List<IptvConnection>,
    connection: IptvConnection,
) {
    prefs[connectionsKey] = json.encodeToString(
        ListSerializer(IptvConnection.serializer()),
        next.map(credentialCipher::protect),
    )
    prefs[defaultConnectionKey] = connection.id
}
