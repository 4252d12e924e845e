/*
 * Saves the Portuguese-catalog-only setting to the store in a launched coroutine, so the caller
 * does not wait for the write.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.ConnectionStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SetPortugueseCatalogOnlyAction(
    private val scope: CoroutineScope,
    private val store: ConnectionStore,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        scope.launch { store.setPortugueseCatalogOnly(enabled) }
    }
}
