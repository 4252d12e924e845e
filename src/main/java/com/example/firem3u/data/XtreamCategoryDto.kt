/*
 * Serializable category entry; its id stays a raw JSON element, so numeric and string ids both
 * decode.
 */
package com.example.firem3u.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class XtreamCategoryDto(
    @SerialName("category_id") val id: JsonElement,
    @SerialName("category_name") val name: String
)
