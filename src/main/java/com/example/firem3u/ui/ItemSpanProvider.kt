/*
 * Adapts a per-item span function to the index-based span callback a lazy grid uses, looking up
 * each index in the captured list; an index outside that list throws.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.example.firem3u.model.PlaybackItem

private class ItemSpanProvider(
    private val span: (LazyGridItemSpanScope, PlaybackItem) -> GridItemSpan,
    private val items: List<PlaybackItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
