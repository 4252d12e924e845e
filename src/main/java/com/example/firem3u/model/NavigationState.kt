/*
 * Serializable snapshot of a navigation position: source connection, destination, optional group
 * and item, list scroll position, and optional EPG window start.
 */
package com.example.firem3u.model

import kotlinx.serialization.Serializable

@Serializable
data class NavigationState(
    val version: Int = 1,
    val sourceConnectionId: String,
    val destination: String,
    val groupId: String? = null,
    val itemKey: String? = null,
    val listIndex: Int = 0,
    val listOffset: Int = 0,
    val epgWindowStartMs: Long? = null,
)
