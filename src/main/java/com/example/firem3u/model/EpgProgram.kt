/*
 * Holds one program-guide entry, with a required title and optional start, end and description.
 */
package com.example.firem3u.model

import kotlinx.serialization.Serializable

/**
 * Fields absent from decoded input default to null.
 */
@Serializable
data class EpgProgram(
    val title: String,
    val startTimeMs: Long? = null,
    val endTimeMs: Long? = null,
    val description: String? = null
)
