/*
 * Saves a navigation state without blocking the caller: each invoke launches a coroutine in the
 * given scope that passes the state to store.saveNavigationState.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.NavigationState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveNavigationStateAction(private val scope: CoroutineScope, private val store: ConnectionStore) : (NavigationState) -> Unit {
    override fun invoke(navigationState: NavigationState) {
        scope.launch { store.saveNavigationState(navigationState) }
    }
}
