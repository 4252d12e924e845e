/*
 * Holds the live-stream retry limit and backoff delays, finds an HTTP status in a playback error,
 * and turns a status plus any recovery plan into user text. The tracker reads these constants, and
 * the same status can feed both it and playbackFailureMessage.
 */
package com.example.firem3u.playback

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource

internal const val MAX_LIVE_AUTH_RECOVERY_ATTEMPTS = 3

/**
 * Indexed by attempt minus one, so its length must cover MAX_LIVE_AUTH_RECOVERY_ATTEMPTS; attempt
 * 2 waits 2,500 ms.
 */
internal val LIVE_AUTH_RECOVERY_DELAYS_MS = longArrayOf(1_000L, 2_500L, 5_000L)

internal val LIVE_AUTH_HTTP_STATUSES = setOf(401, 403)

/**
 * Takes three digits after "response code", "http" or "http status" with up to eight non-digits
 * between, so "Response code: 403" yields 403.
 */
private val HTTP_STATUS_PATTERN = Regex(
    pattern = """(?:response\s+code|http(?:\s+status)?)\D{0,8}(\d{3})""",
    option = RegexOption.IGNORE_CASE
)

/**
 * Extracts the HTTP status from typed Media3 HTTP errors or from status text in the
 * messages along the cause chain.
 */
internal fun playbackHttpStatus(error: Throwable): Int? {
    var current: Throwable? = error
    val visited = HashSet<Throwable>()
    // The visited set ends the walk if a cause chain loops back on itself; the outermost link with
    // a status wins.
    while (current != null && visited.add(current)) {
        if (current is HttpDataSource.InvalidResponseCodeException) {
            return current.responseCode
        }
        val message = current.message.orEmpty()
        HTTP_STATUS_PATTERN.find(message)
            ?.groupValues
            ?.getOrNull(1)
            ?.toIntOrNull()
            ?.let { return it }
        current = current.cause
    }
    return null
}

internal fun playbackFailureMessage(
    isLive: Boolean,
    httpStatusCode: Int?,
    recoveryPlan: PlaybackRecoveryPlan?,
    errorCode: Int? = null
): String = when {
    // Plans are checked before the raw status, so a live 403 with a plan shows "Reconnecting
    // automatically (1/3)" and only an exhausted one falls through to the Retry-or-Back text.
    recoveryPlan?.action == PlaybackRecoveryAction.RestartLiveDecoder ->
        "The live video decoder failed. Reconnecting once automatically (1/1). " +
            "Select Back to leave."
    recoveryPlan?.action == PlaybackRecoveryAction.RestartLiveStream ->
        "Live stream access expired (HTTP $httpStatusCode). Reconnecting automatically " +
            "(${recoveryPlan.attempt}/${recoveryPlan.maxAttempts})."
    recoveryPlan?.action == PlaybackRecoveryAction.RestartVodFromBeginning ->
        "The provider rejected the requested position (HTTP 416). Restarting from the beginning."
    isLive && httpStatusCode in LIVE_AUTH_HTTP_STATUSES ->
        "The provider denied this live stream (HTTP $httpStatusCode). Select Retry or Back."
    !isLive && httpStatusCode in LIVE_AUTH_HTTP_STATUSES ->
        "The provider denied this title (HTTP $httpStatusCode). Select Retry or Back."
    httpStatusCode == 416 ->
        "The provider rejected the requested media range (HTTP 416). Select Retry or Back."
    httpStatusCode != null ->
        "The provider returned HTTP $httpStatusCode. Select Retry or Back."
    errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ->
        "The video decoder failed. Select Retry or Back."
    else -> "Playback failed. Select Retry or Back."
}
