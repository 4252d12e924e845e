/*
 * Appends collection to the caller's current list and stores the whole list as JSON under
 * collectionsKey. No duplicate check is made, so the result depends entirely on what the caller
 * passes in.
 */
package com.example.firem3u.data

import androidx.datastore.preferences.core.MutablePreferences

import com.example.firem3u.model.UserCollection

import kotlinx.serialization.builtins.ListSerializer

internal suspend fun ConnectionStore.saveCollection(
    prefs: MutablePreferences,
    current: List<UserCollection>,
    collection: UserCollection,
) {
    prefs[collectionsKey] = json.encodeToString(ListSerializer(UserCollection.serializer()), current + collection)
}
