/*
 * Builds a new user collection holding one playback item and passes it to the save callback. The
 * shared name state is read and then cleared in place, so the bound text field resets after
 * saving.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

import com.example.firem3u.data.personalizationKey
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.UserCollection

import java.util.UUID

internal class CreateCollection(
    private val item: PlaybackItem,
    private val collections: List<UserCollection>,
    private val newCollectionName: MutableState<String>,
    private val onSaveCollection: (UserCollection) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // An item without a source connection id returns early: nothing is saved and the typed
        // name is kept.
        val connectionId = item.sourceConnectionId ?: return
        onSaveCollection(
            UserCollection(
                id = UUID.randomUUID().toString(),
                sourceConnectionId = connectionId,
                name = newCollectionName.value.trim(),
                itemKeys = listOf(item.personalizationKey()),
                order = collections.size,
                createdAtMs = System.currentTimeMillis(),
            )
        )
        // Runs only after onSaveCollection returns. The new collection's order equals the current
        // count, so with three existing collections it gets order 3 and sorts last.
        newCollectionName.value = ""
    }
}
