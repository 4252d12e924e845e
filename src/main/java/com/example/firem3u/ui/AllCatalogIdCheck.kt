/*
 * Predicate that is true only when a catalog id is exactly "all".
 */
package com.example.firem3u.ui

private object AllCatalogIdCheck : (String) -> Boolean {
    override fun invoke(id: String): Boolean = id == "all"
}
