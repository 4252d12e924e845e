package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

internal class CatalogScreenPinToggle2(
    private val onSetPinnedGroups: (List<String>) -> Unit,
    private val pinnedGroupIds: List<String>,
    private val selectedCategory: MutableState<String>
) : () -> Unit {
    /**
     * Unpins the selected group if pinned, else pins it first: [b] with a gives [a, b]. Uses the
     * list captured at construction.
     */
    override fun invoke() {
        onSetPinnedGroups(
            if (pinnedGroupIds.contains(selectedCategory.value)) pinnedGroupIds - selectedCategory.value else listOf(selectedCategory.value) + pinnedGroupIds
        )
    }
}
