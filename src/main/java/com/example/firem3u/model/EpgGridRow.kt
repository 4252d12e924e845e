/*
 * Serializable row pairing one channel with its programs, which default to empty.
 */
package com.example.firem3u.model

import kotlinx.serialization.Serializable

@Serializable
data class EpgGridRow(
    val channel: PlaybackItem,
    val programs: List<EpgProgram> = emptyList(),
)
