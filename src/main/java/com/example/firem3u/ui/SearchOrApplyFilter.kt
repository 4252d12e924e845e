package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

private class SearchOrApplyFilter(
    private val title: String,
    private val openCatalogSearch: () -> Unit,
    private val filterQuery: MutableState<String>,
    private val appliedFilterQuery: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The movie catalog uses the full search screen; other catalogs filter in place.
        if (title == "Movies") {
            openCatalogSearch()
        } else {
            // Copies the typed query into the applied one without surrounding whitespace; the
            // typed text itself is left unchanged.
            appliedFilterQuery.value = filterQuery.value.trim()
        }
    }
}
