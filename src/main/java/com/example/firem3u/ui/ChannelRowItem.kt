/*
 * Renders the guide row at a given list index, reading and writing state holders that the caller
 * owns and shares. It compares the row's channel id with the browsed id to decide selection, and
 * with the active channel's id to decide the active flag. It then passes GuideChannelRow three
 * callbacks: the first switches the active column to channels and browses this channel, the second
 * browses it and then tunes it, and the third stores it as the action channel.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.onGloballyPositioned

import com.example.firem3u.model.EpgGridRow
import com.example.firem3u.model.PlaybackItem

/** Item de canal do guia. */
internal class ChannelRowItem(
    private val rows: List<EpgGridRow>,
    private val activeChannel: PlaybackItem,
    private val channelFocus: FocusRequester,
    private val channelFocusAttached: MutableState<Boolean>,
    private val browsedChannelId: MutableState<String>,
    private val nowMs: MutableLongState,
    private val activeColumn: MutableState<ImmersiveGuideColumn>,
    private val onTune: (PlaybackItem) -> Unit,
    private val actionChannel: MutableState<PlaybackItem?>,
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within rows, or the lookup throws.
        val row = rows[index]
        val isSelected = row.channel.id == browsedChannelId.value
        val isDifferentActive = row.channel.id == activeChannel.id
        // Reading the clock state here makes the row recompose whenever nowMs changes.
        val now = nowMs.longValue
        // Só a linha selecionada recebe o foco e marca quando ele foi anexado.
        val fr = if (isSelected) {
            // The flag turns true once the selected row is laid out, marking that channelFocus has
            // a node to focus.
            Modifier.focusRequester(channelFocus).onGloballyPositioned {
                channelFocusAttached.value = true
            }
        } else {
            Modifier
        }
        GuideChannelRow(
            row,
            now,
            isSelected,
            isDifferentActive,
            fr,
            {
                activeColumn.value = ImmersiveGuideColumn.CHANNELS
                browsedChannelId.value = row.channel.id
            },
            {
                // Setting the browsed id before onTune keeps this row selected when tuning starts.
                browsedChannelId.value = row.channel.id
                onTune(row.channel)
            },
            { actionChannel.value = row.channel },
        )
    }
}
