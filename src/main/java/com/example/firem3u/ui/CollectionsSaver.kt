/*
 * Acts as a callback that takes a whole list of collections and saves it through the store in a
 * newly launched coroutine.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.UserCollection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CollectionsSaver(
    private val scope: CoroutineScope,
    private val store: ConnectionStore,
) : (List<UserCollection>) -> Unit {
    override fun invoke(it: List<UserCollection>) {
        scope.launch { store.saveCollections(it) }
    }
}
