/*
 * Holds everything the channel column needs and lays it out on demand. invoke adds a count header
 * and a LazyColumn to the caller's column. The list body comes from ChannelListContent, which
 * receives the channels, active channel, focus requester, attachment flag, browsed id, clock
 * holder, active column, tune callback and action channel unchanged. The panel owns none of these
 * holders, so whatever the rows store in them is seen by the rest of the guide.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.example.firem3u.model.EpgGridRow
import com.example.firem3u.model.PlaybackItem

/**
 * Channel column of the guide, with a counted header above a scrolling list. The caller owns
 * channelListState, so the scroll position survives this panel being rebuilt and can be driven
 * from outside.
 */
internal class GuideChannelPanel(
    private val channels: List<EpgGridRow>,
    private val channelListState: LazyListState,
    private val activeChannel: PlaybackItem,
    private val channelFocus: FocusRequester,
    private val channelFocusAttached: MutableState<Boolean>,
    private val browsedChannelId: MutableState<String>,
    private val nowMs: MutableLongState,
    private val activeColumn: MutableState<ImmersiveGuideColumn>,
    private val onTune: (PlaybackItem) -> Unit,
    private val actionChannel: MutableState<PlaybackItem?>,
) {
    /**
     * Declared without the operator modifier, so callers write panel.invoke(this) from inside a
     * Column rather than panel(this).
     */
    @Composable
    fun invoke(columnScope: ColumnScope) {
        // Runs the body with ColumnScope as the receiver, so the label and the list are laid out
        // as column children.
        with(columnScope) {
        // The header receives channels.size, the full row count, not the number of rows currently
        // on screen.
        GuideColumnLabel("Channels", channels.size)

        // The bottom padding lets the last row scroll clear of the panel edge. The spacing gives a
        // fixed 7dp gap between rows.
        LazyColumn(
            state = channelListState,
            verticalArrangement = Arrangement.spacedBy(7.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 12.dp),
            content = ChannelListContent(channels, activeChannel, channelFocus, channelFocusAttached, browsedChannelId, nowMs, activeColumn, onTune, actionChannel),
        )
        }
    }
}
