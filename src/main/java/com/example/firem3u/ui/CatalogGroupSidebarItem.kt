/*
 * Adds one sidebar row per smart group to a lazy list, showing each group's name and, once loaded,
 * its item count. The first group, or the selected one in compact mode, gets the shared focus
 * requester and reports through onCategoryFirstPositioned once it is laid out. In compact mode, a
 * fresh Left press on any row sets pendingFocusRight, which the caller watches.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp

import com.example.firem3u.data.SmartGroup

internal fun LazyListScope.catalogGroupSidebarItems(
    compact: Boolean,
    multilineLabels: Boolean,
    rowHeight: Dp,
    categories: List<SmartGroup>,
    categoryFirstFocus: FocusRequester,
    onCategoryFirstPositioned: () -> Unit,
    pendingFocusRight: MutableState<Boolean>,
    selectedCategory: String,
    loadedCategoryIds: Set<String>,
    catalogComplete: Boolean,
    onSelectCategory: (SmartGroup) -> Unit
) {
    items(categories) { category ->
        // Provider groups only show a count once the full catalog or their own category has been loaded.
        val isProviderGroup = category.id.startsWith("provider:")
        // Groups without the "provider:" prefix always count as loaded. For example, "provider:42"
        // counts as loaded once "42" is in loadedCategoryIds or the catalog is complete.
        val loaded = !isProviderGroup ||
            catalogComplete ||
            category.id.removePrefix("provider:") in loadedCategoryIds
        // If selectedCategory matches no group id in compact mode, no row gets the focus
        // requester.
        val isFirstCategory = if (compact) {
            category.id == selectedCategory
        } else {
            category.id == categories.firstOrNull()?.id
        }
        val itemFocusModifier = if (isFirstCategory) {
            Modifier
                .focusRequester(categoryFirstFocus)
                .onGloballyPositioned { onCategoryFirstPositioned() }
        } else {
            Modifier
        }
        val onMoveLeft: (KeyEvent) -> Boolean = {
            val isMoveLeftKey = it.key == Key.DirectionLeft
            val isDown = it.type == KeyEventType.KeyDown
            val isRepeated = it.nativeKeyEvent.repeatCount > 0
            if (!isMoveLeftKey || !isDown || isRepeated) {
                false
            } else {
                // Returning true consumes the event, so the list does not move focus itself.
                pendingFocusRight.value = true
                true
            }
        }

        var row = itemFocusModifier
        if (compact) {
            row = row.onPreviewKeyEvent(onMoveLeft)
        }

        // These rows take a null count while unloaded, and only they get a test tag.
        if (compact || multilineLabels) {
            CatalogGroupRow(
                title = category.name,
                count = if (loaded) category.itemCount else null,
                selected = category.id == selectedCategory,
                modifier = row.testTag("catalog-group-${category.id}"),
                compact = compact,
                rowHeight = rowHeight,
                onClick = { onSelectCategory(category) }
            )
        } else {
            // For example, "Sports (12)" when loaded, otherwise "Sports (load on demand)".
            val label = if (loaded) "${category.name} (${category.itemCount})" else "${category.name} (load on demand)"
            FocusTextRow(
                text = label,
                selected = category.id == selectedCategory,
                modifier = row,
                onClick = { onSelectCategory(category) }
            )
        }
    }
}
