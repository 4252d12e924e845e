/*
 * A content-type function that ignores its item and always returns null.
 */
package com.example.firem3u.ui

private object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
