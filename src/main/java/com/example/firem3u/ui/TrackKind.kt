package com.example.firem3u.ui

/**
 * Top-level private, so visible only inside this file.
 */
private enum class TrackKind {
    AUDIO,
    SUBTITLE,
}
