/*
 * Produces a new nullable string state at null, so separate calls never share a value.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CatalogFocusedItemKeyState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
