/*
 * Pairs a guide channel with one program selected from its schedule.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.EpgProgram
import com.example.firem3u.model.PlaybackItem

internal data class CableGuideFutureSelection(
    val channel: PlaybackItem,
    val program: EpgProgram,
)
