/*
 * Binds one item to onToggleFavorite so a click handler can toggle it with no arguments.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.PlaybackItem

private class ToggleFavoriteClick(
    private val onToggleFavorite: (PlaybackItem) -> Unit,
    private val item: PlaybackItem,
) : () -> Unit {
    override fun invoke() {
        onToggleFavorite(item)
    }
}
