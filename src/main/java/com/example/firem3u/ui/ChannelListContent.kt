/*
 * Fills a lazy list with one row per guide channel. invoke adds every entry of channels to the
 * list scope, keyed through ChannelKeyFunction. Rendering goes to a ChannelItemContent that gets
 * the same list, the focus requester and the shared states for browsing, clock, column, tuning and
 * the action target.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.example.firem3u.model.EpgGridRow
import com.example.firem3u.model.PlaybackItem

internal class ChannelListContent(
    private val channels: List<EpgGridRow>,
    private val activeChannel: PlaybackItem,
    private val channelFocus: FocusRequester,
    private val channelFocusAttached: MutableState<Boolean>,
    private val browsedChannelId: MutableState<String>,
    private val nowMs: MutableLongState,
    private val activeColumn: MutableState<ImmersiveGuideColumn>,
    private val onTune: (PlaybackItem) -> Unit,
    private val actionChannel: MutableState<PlaybackItem?>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // Keyed items let Compose tie each row's state and focus to its key rather than its
        // position in the list.
        lazyListScope.items(
            items = channels,
            key = ChannelKeyFunction,
            itemContent = ChannelItemContent(channels, activeChannel, channelFocus, channelFocusAttached, browsedChannelId, nowMs, activeColumn, onTune, actionChannel),
        )
    }
}
