/*
 * Acts as a plain callback that passes one collection to the store's save inside a new coroutine,
 * so the caller returns immediately.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.UserCollection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CollectionSaver(
    private val scope: CoroutineScope,
    private val store: ConnectionStore,
) : (UserCollection) -> Unit {
    override fun invoke(it: UserCollection) {
        scope.launch { store.saveCollection(it) }
    }
}
