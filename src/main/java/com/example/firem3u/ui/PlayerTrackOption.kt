/*
 * One selectable track entry: group and track indexes, label, optional language and whether it is
 * selected.
 */
package com.example.firem3u.ui

data class PlayerTrackOption(
    val groupIndex: Int,
    val trackIndex: Int,
    val label: String,
    val language: String?,
    val selected: Boolean,
)
