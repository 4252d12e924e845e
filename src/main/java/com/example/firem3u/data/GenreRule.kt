/*
 * Pairs a genre id and display label with its matching terms.
 */
package com.example.firem3u.data

internal data class GenreRule(
    val id: String,
    val label: String,
    val terms: Set<String>,
)
