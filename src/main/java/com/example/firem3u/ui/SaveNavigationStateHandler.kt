/*
 * Persists the next navigation state without blocking: each call launches a coroutine in the given
 * scope and returns at once.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.NavigationState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveNavigationStateHandler(private val scope: CoroutineScope, private val store: ConnectionStore) : (NavigationState) -> Unit {
    override fun invoke(nextState: NavigationState) {
        scope.launch { store.saveNavigationState(nextState) }
    }
}
