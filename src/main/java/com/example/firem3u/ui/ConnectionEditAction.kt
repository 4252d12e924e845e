/*
 * Click handler that forwards its captured connection to the supplied edit callback.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.IptvConnection

class ConnectionEditAction(
    private val onEdit: (IptvConnection) -> Unit,
    private val connection: IptvConnection,
) : Function0<Unit> {
    override fun invoke() {
        onEdit(connection)
    }
}
