/*
 * Adds a playback item's personalization key to a collection, or removes it, then saves the copied
 * collection.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.personalizationKey
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.UserCollection

internal class ToggleItemInCollection(
    private val included: Boolean,
    private val collection: UserCollection,
    private val item: PlaybackItem,
    private val onSaveCollection: (UserCollection) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val nextKeys = if (included) {
            // When included is true, the key is removed; List minus drops only its first
            // occurrence. Otherwise plus appends the key without checking for duplicates.
            collection.itemKeys - item.personalizationKey()
        } else {
            collection.itemKeys + item.personalizationKey()
        }
        onSaveCollection(collection.copy(itemKeys = nextKeys))
    }
}
