/*
 * Renders the series catalog screen body as a function object that is called with the surrounding
 * box constraints. The sidebar width comes from the available width. The sidebar writes filter
 * text and its first-layout flag back into MutableState holders owned by the caller, and it hands
 * group selection to selectGroup. The right column shows a title, a count and a pin toggle, then
 * exactly one of several loading, error, empty or grid states, checked in a fixed priority order.
 * Lists and flags are read from the caller's state holders, so this body recomposes when those
 * holders change.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.firem3u.data.SmartGroup
import com.example.firem3u.model.SeriesCatalogState
import com.example.firem3u.model.SeriesItem

/** Series catalog body: category sidebar on the left, header and series grid on the right. */
internal class SeriesCatalogBoxContent(
    private val categories: List<SmartGroup>,
    private val state: SeriesCatalogState,
    private val firstFocus: FocusRequester,
    private val filterQuery: MutableState<String>,
    private val openCatalogSearch: () -> Unit,
    private val selectGroup: (String) -> Unit,
    private val selectedCategory: MutableState<String>,
    private val firstCategoryPositioned: MutableState<Boolean>,
    private val loading: Boolean,
    private val categoryLoadingId: String?,
    private val error: String?,
    private val onRetry: () -> Unit,
    private val onOpenSeries: (SeriesItem) -> Unit,
    private val items: MutableState<List<SeriesItem>>,
    private val grouping: MutableState<Boolean>,
    private val filtering: MutableState<Boolean>,
    private val portugueseCatalogOnly: Boolean,
    private val hasAppliedCatalogFilter: Boolean,
    private val pinned: Boolean,
    private val onTogglePin: () -> Unit,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxWithConstraintsScope) {
        val sidebarWidth = posterCatalogSidebarWidth(boxScope.maxWidth)
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The key is the state holder, so the same callback instance is reused across
            // recompositions until a different holder is passed in, and the sidebar does not see a
            // new lambda on every pass.
            val onFilterChange = remember(filterQuery) { { value: String -> filterQuery.value = value } }
            // Remembered without a key, so this flag writer is created once, on first composition.
            val onFirstGroupLayouted = remember { { firstCategoryPositioned.value = true } }
            CatalogGroupSidebar(
                groups = categories,
                selectedId = selectedCategory.value,
                filterQuery = filterQuery.value,
                emptyTitle = "Search Series",
                width = sidebarWidth,
                autoFocusGroups = true,
                loadedCategoryIds = state.loadedCategoryIds,
                isComplete = state.isComplete,
                requester = firstFocus,
                isActive = true,
                onFilterChange = onFilterChange,
                onOpenSearch = openCatalogSearch,
                onFirstGroupLayouted = onFirstGroupLayouted,
                onGroupSelected = selectGroup,
            )
            Spacer(Modifier.width(16.dp))
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically) {
                    // The header uses the group whose id equals the selected id and falls back to
                    // "Series" when nothing matches, for example when the selection is empty.
                    val selectedGroup =
                        categories.firstOrNull { it.id == selectedCategory.value }
                    Text(
                        text = selectedGroup?.name ?: "Series",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    Spacer(Modifier.width(12.dp))
                    // The count reads the current list size, so it also shows while one of the
                    // loading states below is visible.
                    Text(
                        text = "${items.value.size} series",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                    Spacer(Modifier.width(12.dp))
                    // The label follows pinned; the toggle itself is left to the caller.
                    FocusButton(if (pinned) "Unpin group" else "Pin group", onClick = onTogglePin)
                }
                Spacer(Modifier.height(12.dp))
                // Order matters: global loading or grouping wins, then the per-category load, then
                // the error, then filtering, then empty, then the grid. An error therefore stays
                // hidden while any loading flag is set.
                if (loading || grouping.value) {
                    LoadingBox("Preparing series...")
                } else if (categoryLoadingId == selectedCategory.value
                        .removePrefix("provider:")
                ) {
                    // Reached when the selected id, with a leading "provider:" removed, equals
                    // categoryLoadingId; "provider:42" and "42" both match "42". A null
                    // categoryLoadingId never matches, because the selected value is a non-null
                    // String.
                    LoadingBox("Loading this category...")
                } else if (error != null) {
                    ActionableError(error, onRetry)
                } else if (filtering.value) {
                    LoadingBox("Searching series...")
                } else if (items.value.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // Portuguese-only mode takes priority; otherwise the text depends on
                        // whether any catalog filter is applied.
                        Text(
                            if (portugueseCatalogOnly) "No titles with Portuguese audio or subtitles found." else if (!hasAppliedCatalogFilter) "This connection has no series, or series have not loaded." else "No series match these filters.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 20.sp,
                        )
                    }
                } else {
                    // Keyed on onOpenSeries; the lambda reads items.value each time the grid runs
                    // it, rather than capturing the list once.
                    val onItems: LazyGridScope.() -> Unit = remember(onOpenSeries) {
                        {
                            items(items.value) { series ->
                                SeriesCard(series = series, onClick = { onOpenSeries(series) })
                            }
                        }
                    }
                    // Adaptive columns use as many cells of at least 220dp as fit. For example, a
                    // 700dp column minus 20dp end padding leaves 680dp; (680+12)/(220+12) gives 2
                    // columns, each (680−12)/2 = 334dp wide.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(220.dp),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(0.dp, 0.dp, 20.dp, 40.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        content = onItems,
                    )
                }
            }
        }
    }
}
