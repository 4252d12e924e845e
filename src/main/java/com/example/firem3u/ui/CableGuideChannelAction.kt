/*
 * Carries the single guide channel that a cable-guide action applies to.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.PlaybackItem

internal data class CableGuideChannelAction(
    val channel: PlaybackItem,
)
