/*
 * Chooses whether a live preview reuses current playback or starts and retries it.
 */
package com.example.firem3u.ui

internal enum class LivePreviewPlaybackMode { ReuseCurrent, StartOrRetry }
