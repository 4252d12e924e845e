/*
 * Pairs an optional audio language id with an optional subtitle language id; both default to null.
 */
package com.example.firem3u.ui

data class CatalogLanguageFilter(
    val audioLanguageId: String? = null,
    val subtitleLanguageId: String? = null,
) {
    /**
     * False only when both ids are null.
     */
    val isActive: Boolean
        get() = audioLanguageId != null || subtitleLanguageId != null
}
