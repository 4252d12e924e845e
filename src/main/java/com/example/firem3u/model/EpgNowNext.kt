package com.example.firem3u.model

import kotlinx.serialization.Serializable

/**
 * Current and next EPG program together with the program list.
 */
@Serializable
data class EpgNowNext(
    val now: EpgProgram? = null,
    val next: EpgProgram? = null,
    val programs: List<EpgProgram> = emptyList()
)
