package com.example.firem3u.ui

object ImmersiveGuideDefaultItemKey : (Any?) -> Nothing? {
    /**
     * Every item gets null, so no explicit key is supplied.
     */
    override fun invoke(item: Any?): Nothing? = null
}
