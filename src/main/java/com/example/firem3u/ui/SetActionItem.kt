/*
 * Stores one captured item in the shared action-item state on each call, replacing any earlier
 * item there.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

import com.example.firem3u.model.PlaybackItem

private class SetActionItem(
    private val item: PlaybackItem,
    private val actionItemState: MutableState<PlaybackItem?>,
) : () -> Unit {
    override fun invoke() {
        actionItemState.value = item
    }
}
