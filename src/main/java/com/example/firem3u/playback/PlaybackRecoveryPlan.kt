/*
 * One scheduled recovery: action, delay, and attempt out of maximum.
 */
package com.example.firem3u.playback

internal data class PlaybackRecoveryPlan(
    val action: PlaybackRecoveryAction,
    val delayMs: Long,
    val attempt: Int,
    val maxAttempts: Int
)
