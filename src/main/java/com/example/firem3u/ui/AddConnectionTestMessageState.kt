/*
 * Supplies a fresh Compose state holding an optional message, null on each new call.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.mutableStateOf

internal object AddConnectionTestMessageState : () -> androidx.compose.runtime.MutableState<String?> {
    override fun invoke(): androidx.compose.runtime.MutableState<String?> = mutableStateOf(null)
}
