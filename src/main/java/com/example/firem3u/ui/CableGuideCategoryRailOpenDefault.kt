/*
 * Each call returns a new Compose MutableState set to false, never a shared instance.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CableGuideCategoryRailOpenDefault : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
