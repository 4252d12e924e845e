/*
 * Returns a lambda that opens Screen.Search through openSecondary, using the shared screen and
 * secondaryRoutes state.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

@JvmSynthetic
@Suppress("FunctionName")
internal fun OpenSearchAction(
    screen: MutableState<Screen>,
    secondaryRoutes: MutableState<List<Screen>>,
): () -> Unit = {
    openSecondary(screen, secondaryRoutes, Screen.Search)
}
