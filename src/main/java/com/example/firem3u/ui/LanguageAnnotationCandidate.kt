/*
 * Pairs a catalog language with a distance and an alias token count.
 */
package com.example.firem3u.ui

internal data class LanguageAnnotationCandidate(
    val language: CatalogLanguageDefinition,
    val distance: Int,
    val aliasTokenCount: Int,
)
