/*
 * Saves one collection without blocking the caller: each call launches a coroutine in the given
 * scope and returns at once.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.UserCollection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveCollectionHandler(private val scope: CoroutineScope, private val store: ConnectionStore) : (UserCollection) -> Unit {
    override fun invoke(collection: UserCollection) {
        scope.launch { store.saveCollection(collection) }
    }
}
