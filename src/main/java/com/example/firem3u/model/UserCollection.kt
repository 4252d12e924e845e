/*
 * Serializable record of a named collection of item keys, linked to one source connection, with
 * defaults for version, order and creation time.
 */
package com.example.firem3u.model

import kotlinx.serialization.Serializable

@Serializable
data class UserCollection(
    val version: Int = 1,
    val id: String,
    val sourceConnectionId: String,
    val name: String,
    val itemKeys: List<String> = emptyList(),
    val order: Int = 0,
    val createdAtMs: Long = 0L,
)
