/*
 * Serves as a layout-position callback that ignores the coordinates and stores targetKey as the
 * attached first-content pair, rewriting it on every pass.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates

private class FirstContentAttachedPosition(
    private val targetKey: Pair<String?, String>,
    private val firstContentAttachedKey: MutableState<Pair<String?, String>?>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        firstContentAttachedKey.value = targetKey
    }
}
