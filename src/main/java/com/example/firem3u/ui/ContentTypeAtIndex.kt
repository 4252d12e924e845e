/*
 * Turns a list index into the content type computed for that item.
 */
package com.example.firem3u.ui

private class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
