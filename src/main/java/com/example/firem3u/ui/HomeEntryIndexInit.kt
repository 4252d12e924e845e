/*
 * Supplies a fresh Compose state starting at index 0, used as a state-initializer function.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object HomeEntryIndexInit : () -> MutableState<Int> {
    override fun invoke(): MutableState<Int> = mutableStateOf(0)
}
