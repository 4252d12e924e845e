/*
 * Saves a whole list of collections without blocking the caller: each call launches its own
 * coroutine in the given scope.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.UserCollection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveCollectionsHandler(private val scope: CoroutineScope, private val store: ConnectionStore) : (List<UserCollection>) -> Unit {
    override fun invoke(collections: List<UserCollection>) {
        scope.launch { store.saveCollections(collections) }
    }
}
