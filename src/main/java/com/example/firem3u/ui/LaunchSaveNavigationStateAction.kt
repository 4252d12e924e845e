/*
 * Function object that saves a navigation state through the store in a new coroutine, returning
 * before the save finishes.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.NavigationState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchSaveNavigationStateAction(
    private val scope: CoroutineScope,
    private val store: ConnectionStore
) : (NavigationState) -> Unit {
    override fun invoke(navigationState: NavigationState) {
        // The launched job is neither kept nor awaited here.
        scope.launch {
            store.saveNavigationState(navigationState)
        }
    }
}
