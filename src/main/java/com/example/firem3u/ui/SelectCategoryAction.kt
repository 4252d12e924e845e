/*
 * Wraps category selection as a no-argument action that passes the captured smart group's id.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.SmartGroup

private class SelectCategoryAction(
    private val onSelectCategory: (String) -> Unit,
    private val category: SmartGroup
) : () -> Unit {
    override fun invoke() {
        onSelectCategory(category.id)
    }
}
