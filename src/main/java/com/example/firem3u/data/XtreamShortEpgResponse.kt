package com.example.firem3u.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Estrutura: { "epg_list": [ { ... } ] }
 */
@Serializable
data class XtreamShortEpgResponse(
    @SerialName("epg_list")
    val epgList: List<XtreamEpgProgramDto> = emptyList(),
)
