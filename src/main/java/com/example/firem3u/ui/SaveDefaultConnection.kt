/*
 * Suspending wrapper that marks the given connection id as the store's default.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.ConnectionStore

internal suspend fun saveDefaultConnection(
    store: ConnectionStore,
    connectionId: String,
) {
    store.setDefaultConnection(connectionId)
}
