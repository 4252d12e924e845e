/*
 * Decides for each playback error whether to schedule an automatic recovery, returning a
 * PlaybackRecoveryPlan or null when the error should be shown as final. State spans the errors of
 * one request: resetForNewRequest clears all of it, while onPlaybackReady clears only the live
 * authorization count, so a used decoder or range restart stays spent until the next request.
 */
package com.example.firem3u.playback

import androidx.media3.common.PlaybackException

internal class PlaybackRecoveryTracker {
    private var liveAuthorizationFailureCount = 0
    private var vodRangeRestartAttempted = false
    private var liveDecoderRestartAttempted = false

    fun resetForNewRequest() {
        liveAuthorizationFailureCount = 0
        vodRangeRestartAttempted = false
        liveDecoderRestartAttempted = false
    }

    fun onPlaybackReady() {
        liveAuthorizationFailureCount = 0
    }

    fun onPlaybackError(
        isLive: Boolean,
        httpStatusCode: Int?,
        errorCode: Int? = null
    ): PlaybackRecoveryPlan? = when {
        // The live decoder is restarted at most once per request.
        isLive && errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED -> {
            if (liveDecoderRestartAttempted) {
                null
            } else {
                liveDecoderRestartAttempted = true
                PlaybackRecoveryPlan(
                    action = PlaybackRecoveryAction.RestartLiveDecoder,
                    delayMs = 1_000L,
                    attempt = 1,
                    maxAttempts = 1
                )
            }
        }
        // Checked after the decoder case, so a live decoding failure never uses an authorization
        // attempt. The count rises on every 401 or 403: failures 1, 2 and 3 get delays of 1,000,
        // 2,500 and 5,000 ms, and the fourth returns null.
        isLive && httpStatusCode in LIVE_AUTH_HTTP_STATUSES -> {
            liveAuthorizationFailureCount += 1
            if (liveAuthorizationFailureCount <= MAX_LIVE_AUTH_RECOVERY_ATTEMPTS) {
                PlaybackRecoveryPlan(
                    action = PlaybackRecoveryAction.RestartLiveStream,
                    delayMs = LIVE_AUTH_RECOVERY_DELAYS_MS[liveAuthorizationFailureCount - 1],
                    attempt = liveAuthorizationFailureCount,
                    maxAttempts = MAX_LIVE_AUTH_RECOVERY_ATTEMPTS
                )
            } else {
                null
            }
        }
        // After an HTTP 416, restart the title from the beginning once; a second 416 is final.
        !isLive && httpStatusCode == 416 && !vodRangeRestartAttempted -> {
            vodRangeRestartAttempted = true
            PlaybackRecoveryPlan(
                action = PlaybackRecoveryAction.RestartVodFromBeginning,
                delayMs = 250L,
                attempt = 1,
                maxAttempts = 1
            )
        }
        else -> null
    }
}
