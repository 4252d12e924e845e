/*
 * Saves an edited or new connection in a coroutine, selects it, and navigates back to the screen
 * recorded in the AddConnection screen's returnTo.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import com.example.firem3u.data.AppRepository
import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.IptvConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveConnectionHandler(
    private val scope: CoroutineScope,
    private val repository: AppRepository,
    private val store: ConnectionStore,
    private val current: Screen,
    private val selectedConnectionId: MutableState<String?>,
    private val screen: MutableState<Screen>,
) : (IptvConnection) -> Unit {

    override fun invoke(connection: IptvConnection) {
        // Steps run in order inside the coroutine, so selection and navigation happen only after
        // saveConnection returns; if it throws, they are skipped. The cast also runs here, so a
        // non-AddConnection current fails inside the coroutine.
        scope.launch {
            repository.invalidate(connection.id)
            store.saveConnection(connection)
            selectedConnectionId.value = connection.id
            screen.value = (current as Screen.AddConnection).returnTo
        }
    }
}
