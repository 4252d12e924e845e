/*
 * Adapts a no-argument callback into a layout-coordinates listener, calling it on each invocation
 * and ignoring the coordinates.
 */
package com.example.firem3u.ui

private class FirstCategoryPositionedListener(
    private val onFirstCategoryPositioned: () -> Unit
) : (androidx.compose.ui.layout.LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: androidx.compose.ui.layout.LayoutCoordinates) {
        onFirstCategoryPositioned()
    }
}
