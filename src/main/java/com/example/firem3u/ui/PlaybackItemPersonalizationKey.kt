/*
 * Function object that returns an item's personalizationKey string, for use as a key selector.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.personalizationKey
import com.example.firem3u.model.PlaybackItem

private object PlaybackItemPersonalizationKey : (PlaybackItem) -> String {
    override fun invoke(item: PlaybackItem): String = item.personalizationKey()
}
