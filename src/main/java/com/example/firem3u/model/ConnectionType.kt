/*
 * Three connection kinds, marked serializable so a chosen kind can be encoded.
 */
package com.example.firem3u.model

import kotlinx.serialization.Serializable

@Serializable
enum class ConnectionType { XTREAM, M3U, DEMO }
