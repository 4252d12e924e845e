/*
 * Predicate that is true only for a Category whose id equals "all".
 */
package com.example.firem3u.ui

import com.example.firem3u.model.Category

private object IsAllCategory : (Category) -> Boolean {
    override fun invoke(category: Category): Boolean = category.id == "all"
}
