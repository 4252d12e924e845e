/*
 * Function object that copies each new filter text into the shared filterQuery state, untrimmed.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

private class FilterQueryUpdater(
    private val filterQuery: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        filterQuery.value = value
    }
}
