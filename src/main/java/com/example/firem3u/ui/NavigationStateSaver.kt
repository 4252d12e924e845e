/*
 * Acts as a navigation state callback that saves each state it receives through the store in its
 * own coroutine, without waiting for it.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.NavigationState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NavigationStateSaver(
    private val scope: CoroutineScope,
    private val store: ConnectionStore,
) : (NavigationState) -> Unit {
    override fun invoke(navigationState: NavigationState) {
        scope.launch { store.saveNavigationState(navigationState) }
    }
}
