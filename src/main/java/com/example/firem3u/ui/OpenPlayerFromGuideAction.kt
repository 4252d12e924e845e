/*
 * Switches the screen to the player for a guide item, with the EPG grid as the return target. It
 * marks current playback as reusable when the guide preview has the same personalization key.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import com.example.firem3u.data.personalizationKey
import com.example.firem3u.model.PlaybackItem

internal class OpenPlayerFromGuideAction(
    private val guidePreviewItem: MutableState<PlaybackItem?>,
    private val screen: MutableState<Screen>
) : (PlaybackItem) -> Unit {
    override fun invoke(item: PlaybackItem) {
        // With no preview item the left side is null, so reuse is true only if item's key is null
        // as well.
        screen.value = Screen.Player(
            item = item,
            returnTo = Screen.EpgGrid,
            reuseCurrentPlayback = guidePreviewItem.value?.personalizationKey() == item.personalizationKey()
        )
    }
}
