/*
 * Handles a channel switch inside the player by updating the matching preview slot and replacing
 * the Player screen with a copy that shows the new channel.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import com.example.firem3u.model.PlaybackItem

internal class PlayerChannelChanged(
    private val current: Screen,
    private val livePreviewItem: MutableState<PlaybackItem?>,
    private val guidePreviewItem: MutableState<PlaybackItem?>,
    private val screen: MutableState<Screen>,
) : (PlaybackItem) -> Unit {

    override fun invoke(channel: PlaybackItem) {
        // current must be a Screen.Player or this cast throws; the live preview follows only when
        // the player came from Live while reusing playback.
        if ((current as Screen.Player).returnTo == Screen.Live && current.reuseCurrentPlayback) {
            livePreviewItem.value = channel
        }
        if (current.returnTo == Screen.EpgGrid) {
            guidePreviewItem.value = channel
        }
        // The copy keeps returnTo but clears reuseCurrentPlayback, so a handler built from the
        // copied screen skips the live-preview update.
        screen.value = current.copy(
            item = channel,
            reuseCurrentPlayback = false,
        )
    }
}
