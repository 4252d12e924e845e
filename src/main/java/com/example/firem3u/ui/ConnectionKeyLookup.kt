/*
 * Maps a list position to the key computed from that item.
 */
package com.example.firem3u.ui

internal class ConnectionKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
