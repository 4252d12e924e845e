/*
 * Click action that passes the bound connection's id to the selection callback.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.IptvConnection

internal class ConnectionSelectAction(
    private val onSelectConnection: (String) -> Unit,
    private val connection: IptvConnection,
) : () -> Unit {
    override fun invoke() {
        onSelectConnection(connection.id)
    }
}
