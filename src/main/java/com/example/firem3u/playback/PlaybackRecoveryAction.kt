/*
 * Automatic recovery kinds the tracker may schedule after playback failures.
 */
package com.example.firem3u.playback

internal enum class PlaybackRecoveryAction {
    RestartLiveStream,
    RestartLiveDecoder,
    RestartVodFromBeginning
}
