/*
 * Reads a LazyListState's scroll position as a pair of first visible item index and scroll offset,
 * fresh on each call.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.lazy.LazyListState

internal class CableGuideListPositionProvider(
    private val listState: LazyListState,
) : () -> Pair<Int, Int> {
    override fun invoke(): Pair<Int, Int> {
        return listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
    }
}
