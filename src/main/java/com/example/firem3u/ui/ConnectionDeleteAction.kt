/*
 * Opens the delete confirmation for one connection by setting three shared states: the key of the
 * opening control, the connection to delete, and the dialog's Cancel button as next focus target.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import com.example.firem3u.model.IptvConnection

class ConnectionDeleteAction(
    private val deleteKey: String,
    private val connection: IptvConnection,
    private val dialogOrigin: MutableState<String?>,
    private val pendingDelete: MutableState<IptvConnection?>,
    private val pendingFocus: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        dialogOrigin.value = deleteKey
        pendingDelete.value = connection
        pendingFocus.value = "settings-delete-dialog-cancel"
    }
}
