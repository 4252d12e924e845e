/*
 * Gives the lazy list a content type for each guide row index: any valid index yields null, and an
 * out-of-range index throws.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.EpgGridRow

internal class CableGuideIndexedContentType(
    private val items: List<EpgGridRow>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        // Rows carry no content type.
        return null
    }
}
