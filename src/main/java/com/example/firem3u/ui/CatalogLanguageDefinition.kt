/*
 * Serializable record of one catalog language: its id, label, alias names, and audio and subtitle
 * marker lists.
 */
package com.example.firem3u.ui

import kotlinx.serialization.Serializable

@Serializable
data class CatalogLanguageDefinition(
    val id: String,
    val label: String,
    val aliases: List<String>,
    val audioMarkers: List<String>,
    val subtitleMarkers: List<String>,
)
