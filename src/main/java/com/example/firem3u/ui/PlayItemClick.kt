/*
 * Binds one item to onPlay, giving a no-argument click handler that plays it.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.PlaybackItem

private class PlayItemClick(
    private val onPlay: (PlaybackItem) -> Unit,
    private val item: PlaybackItem,
) : () -> Unit {
    override fun invoke() {
        onPlay(item)
    }
}
