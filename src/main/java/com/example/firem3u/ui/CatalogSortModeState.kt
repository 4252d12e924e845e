/*
 * Each call creates a fresh observable sort-mode state that starts at ORIGINAL.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CatalogSortModeState : () -> MutableState<CatalogSortMode> {
    override fun invoke(): MutableState<CatalogSortMode> = mutableStateOf(CatalogSortMode.ORIGINAL)
}
