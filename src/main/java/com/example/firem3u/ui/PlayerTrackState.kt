/*
 * Audio and subtitle option lists with their selected labels, defaulting to empty lists, "Auto"
 * and "Off".
 */
package com.example.firem3u.ui

data class PlayerTrackState(
    val audioOptions: List<PlayerTrackOption> = emptyList(),
    val subtitleOptions: List<PlayerTrackOption> = emptyList(),
    val selectedAudioLabel: String = "Auto",
    val selectedSubtitleLabel: String = "Off",
)
