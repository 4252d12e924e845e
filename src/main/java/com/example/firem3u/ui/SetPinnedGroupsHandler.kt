/*
 * Saves pinned group ids by combining the current pinned list, the selected connection id and the
 * passed ids through withProvider, then storing the result.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.firem3u.data.ConnectionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SetPinnedGroupsHandler(
    private val scope: CoroutineScope,
    private val store: ConnectionStore,
    private val pinnedGroupIds: State<List<String>>,
    private val selectedConnectionId: MutableState<String?>
) : (List<String>) -> Unit {
    /**
     * Each call launches its own coroutine and neither waits for nor cancels an earlier one.
     */
    override fun invoke(ids: List<String>) {
        scope.launch {
            // State values are read when the coroutine runs, not when the handler is invoked.
            store.setPinnedGroups(withProvider(pinnedGroupIds.value, selectedConnectionId.value, ids))
        }
    }
}
