/*
 * Binds the secondary route list and current screen state into a no-argument callback for
 * returnFromSecondary.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

internal fun ReturnFromSecondaryAction(
    secondaryRoutes: MutableState<List<Screen>>,
    screen: MutableState<Screen>,
): () -> Unit = {
    returnFromSecondary(secondaryRoutes, screen)
}
