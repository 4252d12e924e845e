/*
 * Returns null as the content type for every list item.
 */
package com.example.firem3u.ui

object ImmersiveGuideDefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so no explicit content type is supplied.
     */
    override fun invoke(item: Any?): Nothing? = null
}
