/*
 * Deletes a connection and, if it was the selected one, moves the selection and the default to
 * another connection.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.firem3u.data.AppRepository
import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.IptvConnection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteConnectionAction(
    private val scope: CoroutineScope,
    private val store: ConnectionStore,
    private val repository: AppRepository,
    private val selectedConnectionIdState: MutableState<String?>,
    private val connectionsState: State<List<IptvConnection>>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        // The steps run in sequence in one coroutine, so the selection changes only after
        // deleteConnection and invalidate have returned.
        scope.launch {
            store.deleteConnection(id)
            repository.invalidate(id)
            // When the selected connection is deleted, fall back to another one and make it the default.
            if (selectedConnectionIdState.value == id) {
                // The filter skips the deleted id, so the choice is right even if connectionsState
                // still lists it. With [a, b] and a deleted, next is b.
                val next = connectionsState.value.firstOrNull { it.id != id }?.id
                selectedConnectionIdState.value = next
                // With no other connection left, next is null, so the selection is cleared and no
                // default is written.
                next?.let { store.setDefaultConnection(it) }
            }
        }
    }
}
