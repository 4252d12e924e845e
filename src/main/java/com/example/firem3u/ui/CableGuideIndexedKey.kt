/*
 * Gives a lazy-list item key for an index by passing the index and its row to the supplied key
 * function.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.EpgGridRow

internal class CableGuideIndexedKey(
    private val key: (Int, EpgGridRow) -> Any,
    private val items: List<EpgGridRow>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
