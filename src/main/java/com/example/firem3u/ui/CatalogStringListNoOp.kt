/*
 * Callback that takes a list of strings and ignores its argument entirely.
 */
package com.example.firem3u.ui

internal object CatalogStringListNoOp : (List<String>) -> Unit {
    override fun invoke(values: List<String>) = Unit
}
