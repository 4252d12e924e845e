/*
 * Key function returning a playback item's category id, which may be null.
 */
package com.example.firem3u.data

import com.example.firem3u.model.PlaybackItem

private object LargePlaybackCategoryKey : (PlaybackItem) -> String? {
    override fun invoke(item: PlaybackItem) = item.categoryId
}
