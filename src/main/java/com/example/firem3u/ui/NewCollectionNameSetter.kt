/*
 * Function object that writes each incoming string into the shared name state, for use as a
 * text-change callback.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

private class NewCollectionNameSetter(
    private val value: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        this@NewCollectionNameSetter.value.value = value
    }
}
