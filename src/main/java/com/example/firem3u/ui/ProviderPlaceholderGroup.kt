/*
 * Wraps a Category as a SmartGroup with the Category's name and an empty set. For example,
 * category id "12" gives group id "provider:12".
 */
package com.example.firem3u.ui

import com.example.firem3u.model.Category

internal object ProviderPlaceholderGroup :
    (Category) -> com.example.firem3u.data.SmartGroup {
    override fun invoke(
        category: Category
    ) = com.example.firem3u.data.SmartGroup(
        "provider:${category.id}",
        category.name,
        emptySet()
    )
}
