/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.example.firem3u.ui

class ImmersiveGuideItemKeyProvider(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
