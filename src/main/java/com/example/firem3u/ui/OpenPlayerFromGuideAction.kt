package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import com.example.firem3u.data.personalizationKey
import com.example.firem3u.model.PlaybackItem

private class OpenPlayerFromGuideAction(
    private val guidePreviewItem: MutableState<PlaybackItem?>,
    private val screen: MutableState<Screen>
) : (PlaybackItem) -> Unit {
    /**
     * Opens the player from the guide and returns to the guide grid when the player closes.
     */
    override fun invoke(item: PlaybackItem) {
        screen.value = Screen.Player(
            item = item,
            returnScreen = Screen.EpgGrid,
            canPreviewInline = guidePreviewItem.value?.let { personalizationKey(it) } == personalizationKey(item)
        )
    }
}
