/*
 * Snapshot of restart scheduling for the current playback request.
 */
package com.example.firem3u.playback

internal data class PlayerSessionRecoveryDiagnostics(
    val scheduledRestarts: Int = 0,
    val lastAction: PlaybackRecoveryAction? = null,
    val lastHttpStatus: Int? = null
)
