/*
 * Draws the catalog category sidebar and the focus-aware rows used in catalog lists.
 * CatalogGroupSidebar stacks a filter field above a LazyColumn that catalogGroupSidebarItems
 * fills, passing it the row height, focus requester, selection and load state. The second overload
 * maps its names one to one, so autoFocusGroups chooses the poster layout and isActive chooses
 * multi-line labels. CatalogGroupRow and FocusTextRow each track their own focus in local state
 * and hand it, with the selection flag, to catalogRowFrame. As a result, focused and selected rows
 * share one look across screens.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.firem3u.data.SmartGroup

/** Sidebar width of the channel list layout (Live TV). */
internal val COMPACT_CATALOG_SIDEBAR_WIDTH: Dp = 240.dp

/** Poster layouts give the sidebar about a quarter of the width, within 220..320 dp. */
internal fun posterCatalogSidebarWidth(maxWidth: Dp): Dp = (maxWidth * 0.25f).coerceIn(220.dp, 320.dp)

/** Category sidebar: a filter field on top, then one row per group. */
@Composable
internal fun CatalogGroupSidebar(
    categories: List<SmartGroup>,
    selectedCategoryId: String,
    filterQuery: String,
    catalogSearchLabel: String,
    sidebarWidth: Dp,
    usePosterGroups: Boolean,
    loadedCategoryIds: Set<String>,
    isComplete: Boolean,
    firstFocus: FocusRequester,
    isMovies: Boolean,
    onFilterQueryChange: (String) -> Unit,
    onSearchSubmit: () -> Unit,
    onFirstCategoryPositioned: () -> Unit,
    selectCategory: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Kept across recompositions and shared only with the item builder. This composable just
    // creates it as false and passes it along.
    val pendingFocusRight = remember { mutableStateOf(false) }
    Column(modifier.width(sidebarWidth).fillMaxHeight()) {
        // The field is controlled by filterQuery, so typing shows only once the caller feeds the
        // new value back. Both the Search and Done keyboard actions call onSearchSubmit.
        OutlinedTextField(
            value = filterQuery,
            onValueChange = onFilterQueryChange,
            label = { Text(catalogSearchLabel) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearchSubmit() }, onDone = { onSearchSubmit() }),
            modifier = Modifier.fillMaxWidth().testTag("catalog-filter"),
        )
        Spacer(Modifier.height(12.dp))
        // The test tags on the field and the list let UI tests find them.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.testTag("catalog-groups")) {
            // compact is the inverse of usePosterGroups. Poster layouts get taller 64 dp rows with
            // wrapped titles, while the channel list uses 48 dp single-line rows. multilineLabels
            // follows isMovies, and a selected group is reported by its id.
            catalogGroupSidebarItems(
                compact = !usePosterGroups,
                multilineLabels = isMovies,
                rowHeight = if (usePosterGroups) 64.dp else 48.dp,
                categories = categories,
                categoryFirstFocus = firstFocus,
                onCategoryFirstPositioned = onFirstCategoryPositioned,
                pendingFocusRight = pendingFocusRight,
                selectedCategory = selectedCategoryId,
                loadedCategoryIds = loadedCategoryIds,
                catalogComplete = isComplete,
                onSelectCategory = { selectCategory(it.id) },
            )
        }
    }
}

/** The same sidebar under the names the series catalog passes (no modifier, so the JVM signatures differ). */
@Composable
internal fun CatalogGroupSidebar(
    groups: List<SmartGroup>,
    selectedId: String,
    filterQuery: String,
    emptyTitle: String,
    width: Dp,
    autoFocusGroups: Boolean,
    loadedCategoryIds: Set<String>,
    isComplete: Boolean,
    requester: FocusRequester,
    isActive: Boolean,
    onFilterChange: (String) -> Unit,
    onOpenSearch: () -> Unit,
    onFirstGroupLayouted: () -> Unit,
    onGroupSelected: (String) -> Unit,
) = CatalogGroupSidebar(
    categories = groups,
    selectedCategoryId = selectedId,
    filterQuery = filterQuery,
    catalogSearchLabel = emptyTitle,
    sidebarWidth = width,
    usePosterGroups = autoFocusGroups,
    loadedCategoryIds = loadedCategoryIds,
    isComplete = isComplete,
    firstFocus = requester,
    isMovies = isActive,
    onFilterQueryChange = onFilterChange,
    onSearchSubmit = onOpenSearch,
    onFirstCategoryPositioned = onFirstGroupLayouted,
    selectCategory = onGroupSelected,
)

/** Background and border of a focusable catalog row: focus wins over selection. */
@Composable
internal fun Modifier.catalogRowFrame(focused: Boolean, selected: Boolean): Modifier {
    val colors = MaterialTheme.colorScheme
    // One shape serves both the background and the border, so the outline follows the rounded
    // corners.
    val shape = RoundedCornerShape(8.dp)
    // Focus is checked first, so a row that is both focused and selected shows the focused colors.
    return background(
        when {
            focused -> colors.primaryContainer
            selected -> colors.secondaryContainer
            else -> colors.surfaceVariant.copy(alpha = 0.45f)
        },
        shape,
    ).border(if (focused) 3.dp else 0.dp, if (focused) colors.primary else Color.Transparent, shape)
}

/**
 * A group row with its title on the left and an optional item count on the right, framed by
 * catalogRowFrame.
 */
@Composable
internal fun CatalogGroupRow(
    title: String,
    count: Int?,
    selected: Boolean,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    rowHeight: Dp = 48.dp,
    onClick: () -> Unit,
) {
    // Local focus flag, starting false and set by onFocusChanged. It resets whenever the row
    // leaves composition, for example when the list recycles it.
    var focused by remember { mutableStateOf(false) }
    // Order matters: onFocusChanged sits before clickable, so it sees the focus of the focusable
    // node that clickable adds. The frame comes before the padding, so the background covers the
    // padded area.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = rowHeight)
            .onFocusChanged { focused = it.isFocused }
            .catalogRowFrame(focused, selected)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take the remaining width and pushes the count to the right
        // edge. Compact rows cut the title to one line, others to two.
        Text(
            title,
            modifier = Modifier.weight(1f),
            fontSize = 18.sp,
            maxLines = if (compact) 1 else 2,
            overflow = TextOverflow.Ellipsis,
        )
        // A null count hides the number, while zero is still shown as "0".
        if (count != null) {
            Text("$count", fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(start = 8.dp))
        }
    }
}

/**
 * A one-line text variant with no count. It has the same focus frame and a taller vertical padding
 * of 10 dp.
 */
@Composable
internal fun FocusTextRow(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // The Text carries the whole modifier chain, so the text itself is the focusable, clickable
    // target.
    Text(
        text,
        fontSize = 18.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .catalogRowFrame(focused, selected)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    )
}
