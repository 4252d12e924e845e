/*
 * Callback that stores the personalization key of the given playback item in focusedItemKey. The
 * focused item is thus held as a string, overwriting the previous one.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import com.example.firem3u.data.personalizationKey
import com.example.firem3u.model.PlaybackItem

internal class CatalogScreenFocusedKey(
    private val focusedItemKey: MutableState<String?>
) : (PlaybackItem) -> Unit {
    override fun invoke(
        item: PlaybackItem
    ) {
        focusedItemKey.value = item.personalizationKey()
    }
}
