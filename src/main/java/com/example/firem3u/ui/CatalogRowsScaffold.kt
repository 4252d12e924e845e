/*
 * Lays out a catalog as a fixed-width group sidebar beside a content column that shows the
 * selected group's header and then one body state. The caller owns all the shared MutableState
 * holders. The scaffold reads the selected category, the draft query, the items and the grouping
 * and filtering flags. It writes back only the draft and applied queries and the first-category
 * flag, through sidebar callbacks, and a group choice is handed to selectGroup. It is an extension
 * on BoxWithConstraintsScope so that maxWidth can size the Movies sidebar, which means it has to
 * be called inside a BoxWithConstraints.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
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
import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.EpgNowNext
import com.example.firem3u.model.PlaybackItem

/**
 * State holders are read during composition, so a change to any of their values recomposes the
 * scaffold. The same usePosterGroups value is passed to the sidebar as both usePosterGroups and
 * isMovies.
 */
@Composable
internal fun BoxWithConstraintsScope.CatalogRowsScaffold(
    title: String,
    categories: List<SmartGroup>,
    catalogState: CatalogState,
    firstFocus: FocusRequester,
    filterQuery: MutableState<String>,
    openCatalogSearch: () -> Unit,
    appliedFilterQuery: MutableState<String>,
    selectGroup: (String) -> Unit,
    selectedCategory: MutableState<String>,
    firstCategoryPositioned: MutableState<Boolean>,
    loading: Boolean,
    categoryLoadingId: String?,
    error: String?,
    onRetry: () -> Unit,
    itemListState: LazyListState,
    items: MutableState<List<PlaybackItem>>,
    grouping: MutableState<Boolean>,
    filtering: MutableState<Boolean>,
    portugueseCatalogOnly: Boolean,
    hasAppliedCatalogFilter: Boolean,
    emptyText: String,
    favoriteKeys: Set<String>,
    onToggleFavorite: (PlaybackItem) -> Unit,
    onPlay: (PlaybackItem) -> Unit,
    actionItem: MutableState<PlaybackItem?>,
    epgByItemId: Map<String, EpgNowNext>,
    epgLoadingItemIds: Set<String>,
    epgRequestedItemIds: Set<String>,
    onLoadEpg: (PlaybackItem) -> Unit
) {
    // The layout switches on the exact title "Movies". The grid branch below checks the same
    // string, so both must change together.
    val usePosterGroups = title == "Movies"
    // The Movies sidebar width is derived from the width this box allows. Other catalogs use a
    // fixed compact width.
    val sidebarWidth = if (usePosterGroups) posterCatalogSidebarWidth(maxWidth) else COMPACT_CATALOG_SIDEBAR_WIDTH

    // The sidebar takes its computed width and a 16dp spacer follows it. The content column then
    // takes all the width that is left.
    Row(Modifier.fillMaxSize()) {
        // The sidebar gets the current values read here, not the holders. The callbacks are
        // remembered, so the sidebar receives the same lambda instances across recompositions.
        // onFirstCategoryPositioned has no remember keys, so it keeps the lambda built on the
        // first composition.
        CatalogGroupSidebar(
            categories = categories,
            selectedCategoryId = selectedCategory.value,
            filterQuery = filterQuery.value,
            catalogSearchLabel = "Search $title",
            sidebarWidth = sidebarWidth,
            usePosterGroups = usePosterGroups,
            loadedCategoryIds = catalogState.loadedCategoryIds,
            isComplete = catalogState.isComplete,
            firstFocus = firstFocus,
            isMovies = usePosterGroups,
            onFilterQueryChange = remember(filterQuery) {
                { query: String -> filterQuery.value = query }
            },
            onSearchSubmit = remember(title, openCatalogSearch, appliedFilterQuery, filterQuery) {
                {
                    // The draft query is copied into the applied query before the search opens, so
                    // the search runs on the submitted text.
                    appliedFilterQuery.value = filterQuery.value
                    // In CatalogScreen this callback is empty, so submitting only changes
                    // appliedFilterQuery, which is a key of the screen's filter effect and
                    // re-filters the items.
                    openCatalogSearch()
                }
            },
            onFirstCategoryPositioned = remember {
                { firstCategoryPositioned.value = true }
            },
            selectCategory = selectGroup
        )

        // Fixed gap between the sidebar and the content.
        Spacer(Modifier.width(16.dp))

        // weight(1f) gives this column whatever width is left after the sidebar and the spacer.
        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight()
        ) {
            // The header row holds the group name on the left and the item count on the right.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Falls back to the catalog title when the selected id matches no category,
                // including when the list is empty.
                val categoryName = categories.firstOrNull { it.id ==
                    selectedCategory.value
                }?.name
                    ?: title
                categoryName.let { name ->
                    if (usePosterGroups) {
                        // The poster layout gives the name the spare width, up to two lines with
                        // an ellipsis, so the item count stays visible. The other layout lets a
                        // spacer push the count to the end.
                        Text(name, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // The name is weighted and takes all the free width, so this gap is what
                        // keeps the count from touching the ellipsized name.
                        Spacer(Modifier.width(12.dp))
                    } else {
                        Text(name, style = MaterialTheme.typography.titleLarge)
                        Spacer(Modifier.weight(1f))
                    }
                }
                // Counts the current items list, not the category's full size.
                Text("${items.value.size} items", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            // Gap between the header and the body.
            Spacer(Modifier.height(12.dp))
            // Branch order sets priority: global loading or grouping hides everything, then a
            // category load, then an error, then a running filter. The empty message shows only
            // once none of these apply.
            when {
                // CatalogScreen sets grouping to true before it rebuilds the groups and starts it
                // as true. The first frames therefore show this message until the first group
                // build finishes.
                loading || grouping.value -> LoadingBox("Preparing $title...")
                // Category ids may carry a "provider:" prefix while categoryLoadingId does not, so
                // the prefix is stripped before comparing; a selected "provider:42" matches a
                // loading id "42".
                categoryLoadingId == selectedCategory.value.removePrefix("provider:") -> LoadingBox("Loading this category...")
                // An error is shown only when no global load, grouping or load of the selected
                // category is running. onRetry is the caller's reload action.
                error != null -> ActionableError(error, onRetry)
                // CatalogScreen's filter effect holds filtering at true while it filters and sorts
                // off the main thread.
                filtering.value -> LoadingBox("Searching $title...")
                // Example: if portugueseCatalogOnly is true and a filter is applied, the
                // Portuguese message shows. If both are false, emptyText shows. If only a filter
                // is applied, the "no match" text shows.
                items.value.isEmpty() -> Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // The Portuguese-only message wins over the filter message. The default
                    // emptyText shows only when no catalog filter is applied.
                    Text(
                        if (portugueseCatalogOnly) {
                            "No titles with Portuguese audio or subtitles found."
                        } else if (!hasAppliedCatalogFilter) emptyText else "No items match these filters.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 20.sp
                    )
                }
                // The column count is as many 220dp-minimum columns as fit, never fewer than one.
                // The grid does not use itemListState.
                title == "Movies" -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(220.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 0.dp, top = 0.dp, end = 20.dp, bottom = 40.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    content = PlaybackGridContent(items, favoriteKeys, onToggleFavorite, onPlay, actionItem)
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = itemListState,
                    contentPadding = PaddingValues(start = 0.dp, top = 0.dp, end = 12.dp, bottom = 40.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    content = CatalogListContent(
                        items, epgByItemId, favoriteKeys, epgLoadingItemIds, epgRequestedItemIds,
                        onToggleFavorite, onLoadEpg, actionItem, onPlay,
                    )
                )
            }
        }
    }
}
