/*
 * Turns a click on a playback item into either a live preview or a full-screen player by comparing
 * personalization keys.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import com.example.firem3u.data.personalizationKey
import com.example.firem3u.model.PlaybackItem

class LivePreviewClickHandler(
    private val livePreviewItem: MutableState<PlaybackItem?>,
    private val screen: MutableState<Screen>,
) : (PlaybackItem) -> Unit {
    override fun invoke(item: PlaybackItem) {
        val currentPreviewItem = livePreviewItem.value
        // A missing current preview passes a null key, and any outcome other than the two handled
        // leaves both states unchanged.
        when (livePreviewSelection(
            currentPreviewItem?.personalizationKey(),
            item.personalizationKey()
        )) {
            LivePreviewSelection.StartPreview -> livePreviewItem.value = item
            LivePreviewSelection.PromoteToFullScreen -> screen.value = Screen.Player(item, Screen.Live, true)
            else -> Unit
        }
    }
}
