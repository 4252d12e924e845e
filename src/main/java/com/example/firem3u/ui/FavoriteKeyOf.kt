/*
 * Wraps favoriteKey as a function object that maps a playback item to its key.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.PlaybackItem

private class FavoriteKeyOf : (PlaybackItem) -> Any {
    override fun invoke(item: PlaybackItem): Any = favoriteKey(item)
}
