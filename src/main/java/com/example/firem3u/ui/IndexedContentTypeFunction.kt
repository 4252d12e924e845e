/*
 * Turns an index into a content type by looking up the item at that index.
 */
package com.example.firem3u.ui

import kotlin.jvm.functions.Function1

internal class IndexedContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
