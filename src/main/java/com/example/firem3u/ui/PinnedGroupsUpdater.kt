/*
 * Acts as a callback that saves pinned group ids after withProvider combines them with the current
 * pins and selected connection.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.firem3u.data.ConnectionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PinnedGroupsUpdater(
    private val scope: CoroutineScope,
    private val store: ConnectionStore,
    private val pinnedGroupIds: State<List<String>>,
    private val selectedConnectionId: MutableState<String?>,
) : (List<String>) -> Unit {
    override fun invoke(ids: List<String>) {
        scope.launch {
            // Both states are read inside the coroutine, so they reflect when it runs rather than
            // the call.
            store.setPinnedGroups(withProvider(pinnedGroupIds.value, selectedConnectionId.value, ids))
        }
    }
}
