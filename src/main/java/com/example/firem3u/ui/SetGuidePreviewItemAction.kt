/*
 * Function object that stores the given item as the guide preview, replacing any earlier one.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import com.example.firem3u.model.PlaybackItem

internal class SetGuidePreviewItemAction(
    private val guidePreviewItem: MutableState<PlaybackItem?>
) : (PlaybackItem) -> Unit {
    override fun invoke(item: PlaybackItem) {
        guidePreviewItem.value = item
    }
}
