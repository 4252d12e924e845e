/*
 * No-argument shortcut action that passes the captured smart group's id to the selection callback.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.SmartGroup

private class SelectCategoryShortcutAction(
    private val onSelectCategory: (String) -> Unit,
    private val category: SmartGroup
) : () -> Unit {
    override fun invoke() {
        onSelectCategory(category.id)
    }
}
