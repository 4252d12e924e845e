/*
 * A named group of item keys whose itemCount defaults to the key set's size.
 */
package com.example.firem3u.data

data class SmartGroup(
    val id: String,
    val name: String,
    val itemKeys: Set<String>,
    val itemCount: Int = itemKeys.size,
    val providerCategoryIds: Set<String> = emptySet(),
)
