/*
 * Renders one row of a track picker list as a focusable button that passes its option to onSelect.
 * When there is no off entry, the first option also carries the caller's focus requester and
 * reports its positioning and disposal back.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag

internal class TrackOptionItem(
    private val items: List<PlayerTrackOption>,
    private val includeOff: Boolean,
    private val options: List<PlayerTrackOption>,
    private val firstOptionFocusRequester: FocusRequester?,
    private val onFirstOptionDisposed: () -> Unit,
    private val onFirstOptionPositioned: () -> Unit,
    private val upFocusRequester: FocusRequester,
    private val onSelect: (PlayerTrackOption) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val option = items[index]
        // The first option is found by equality with options.firstOrNull(), not by index, and a
        // null requester turns this off.
        if (!includeOff && option == options.firstOrNull() && firstOptionFocusRequester != null) {
            DisposableEffect(Unit) {
                onDispose { onFirstOptionDisposed() }
            }
        }
        FocusButton(
            text = if (option.selected) "${option.label} selected" else option.label,
            modifier = Modifier
                .then(
                    if (!includeOff && option == options.firstOrNull() && firstOptionFocusRequester != null) {
                        Modifier
                            .focusRequester(firstOptionFocusRequester)
                            .onGloballyPositioned { onFirstOptionPositioned() }
                    } else {
                        Modifier
                    },
                )
                .focusProperties { up = upFocusRequester }
                .testTag(if (includeOff) "player-subtitle-choice" else "player-audio-choice"),
            onClick = { onSelect(option) },
        )
    }
}
