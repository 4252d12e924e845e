/*
 * Creates a new Compose boolean state that starts at false on every call.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.mutableStateOf

internal object AddConnectionTestSucceededState : () -> androidx.compose.runtime.MutableState<Boolean> {
    override fun invoke(): androidx.compose.runtime.MutableState<Boolean> = mutableStateOf(false)
}
