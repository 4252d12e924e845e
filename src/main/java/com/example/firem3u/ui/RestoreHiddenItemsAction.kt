/*
 * Restores the hidden items of the selected connection through the store, in a coroutine.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

import com.example.firem3u.data.ConnectionStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RestoreHiddenItemsAction(
    private val selectedConnectionIdState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val store: ConnectionStore,
) : () -> Unit {
    override fun invoke() {
        // The id is read before launch. A null selection launches nothing, and a later change of
        // selection cannot redirect the restore.
        selectedConnectionIdState.value?.let { id -> scope.launch { store.restoreHiddenItems(id) } }
    }
}
