/*
 * Function-object form of isValidEpisodeEntry that returns its result for each item.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.PlaybackItem

internal object IsValidEpisodeEntryReference : (PlaybackItem) -> Boolean {
    override fun invoke(item: PlaybackItem): Boolean = isValidEpisodeEntry(item)
}
