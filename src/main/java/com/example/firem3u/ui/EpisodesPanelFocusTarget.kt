/*
 * File-private enum naming three focus targets: close, season and episode.
 */
package com.example.firem3u.ui

private enum class EpisodesPanelFocusTarget {
    CLOSE,
    SEASON,
    EPISODE,
}
