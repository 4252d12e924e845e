package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

internal class CatalogScreenSortModeCycle2(
    private val sortMode: MutableState<CatalogSortMode>
) : () -> Unit {
    /**
     * Each call advances the sort mode one step via next().
     */
    override fun invoke() {
        sortMode.value = sortMode.value.next()
    }
}
