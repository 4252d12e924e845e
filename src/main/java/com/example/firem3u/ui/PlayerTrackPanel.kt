/*
 * Two panel kinds, one for audio tracks and one for subtitle tracks, carrying no other data.
 */
package com.example.firem3u.ui

enum class PlayerTrackPanel {
    AUDIO,
    SUBTITLES,
}
