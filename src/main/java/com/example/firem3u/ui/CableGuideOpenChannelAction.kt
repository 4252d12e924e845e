/*
 * Opens the channel action for the focused row by storing a new CableGuideChannelAction for its
 * channel.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

import com.example.firem3u.model.EpgGridRow

internal class CableGuideOpenChannelAction(
    private val focusedRow: EpgGridRow?,
    private val channelAction: MutableState<CableGuideChannelAction?>,
) : () -> Unit {
    override fun invoke() {
        // With no focused row, this returns early and leaves any existing action unchanged.
        val channel = focusedRow?.channel ?: return
        channelAction.value = CableGuideChannelAction(channel)
    }
}
