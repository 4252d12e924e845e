/*
 * Callback that hands onOpen whatever list items holds when invoked, not a list captured earlier.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import com.example.firem3u.model.PlaybackItem

internal class CatalogScreenOpenItems(
    private val onOpen: (List<PlaybackItem>) -> Unit,
    private val items: MutableState<List<PlaybackItem>>
) : () -> Unit {
    override fun invoke() {
        onOpen(items.value)
    }
}
