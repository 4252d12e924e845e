/*
 * Holds one home-screen row: an id, a display title and its playback items.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.PlaybackItem

data class HomeShelf(
    val id: String,
    val title: String,
    val items: List<PlaybackItem>,
)
