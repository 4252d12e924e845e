/*
 * Computes the series catalog's groups and visible items off the main thread and hands them, with
 * the query and selection holders, to SeriesCatalogBoxContent for layout. Two effects form a
 * pipeline. The first rebuilds and orders the groups when the catalog, progress, collections or
 * pins change. The second is keyed on the resulting groups, the selection, the applied query and
 * the language switch, and refilters the items. The grouping and filtering flags bracket each
 * background step. Selecting a group updates local state and, when a connection id is known, saves
 * navigation state.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.firem3u.data.SmartGroup
import com.example.firem3u.data.buildSeriesGroups
import com.example.firem3u.data.personalizationKey
import com.example.firem3u.model.NavigationState
import com.example.firem3u.model.SeriesCatalogState
import com.example.firem3u.model.SeriesItem
import com.example.firem3u.model.UserCollection
import com.example.firem3u.model.WatchProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Series by group: the groups built from the catalog (pinned ones first, in their order), the
 * series of the selected group filtered by the applied query and, by default, Portuguese only.
 * searchQuery is the catalog search reset token: a new token clears the typed and applied query.
 * The selected group is saved as the "series" navigation state (onSaveNavigationState saves it) and
 * restored from volatileNavigationState; categoryLoadingId is the id of the provider category
 * being loaded; onRetry reloads the catalog.
 */
@Composable
internal fun SeriesCatalogScreen(
    searchQuery: String,
    state: SeriesCatalogState,
    portugueseOnly: Boolean,
    isLoading: Boolean,
    errorMessage: String?,
    onReload: () -> Unit,
    onRetry: () -> Unit,
    onOpenSeries: (SeriesItem) -> Unit,
    categoryLoadingId: String?,
    onLoadCategory: (String) -> Unit,
    watchProgress: List<WatchProgress>,
    userCollections: List<UserCollection>,
    volatileNavigationState: NavigationState?,
    onSaveNavigationState: (NavigationState) -> Unit,
    pinnedCategoryIds: List<String>,
    onSavePinnedCategories: (List<String>) -> Unit,
) {
    val context = LocalContext.current
    // The language config is loaded once per Context and reused for every filter pass.
    val languageConfig = remember(context) { loadCatalogLanguageConfig(context) }
    val filterQuery = remember(searchQuery) { mutableStateOf("") }
    // filterQuery holds what is typed. appliedQuery changes only when openCatalogSearch copies the
    // trimmed text, so typing alone never refilters.
    val appliedQuery = remember(searchQuery) { mutableStateOf("") }
    val savedGroupId = volatileNavigationState?.groupId
    // Recreated when the saved group id changes. With no saved id the selection is "all", which
    // the item filter treats as no group restriction.
    val selectedCategory = remember(savedGroupId) { mutableStateOf(savedGroupId ?: "all") }
    val firstFocus = remember { FocusRequester() }
    // Passed to the content. When it turns true, the last effect requests focus for firstFocus.
    val firstCategoryPositioned = remember { mutableStateOf(false) }
    val groups = remember { mutableStateOf(emptyList<SmartGroup>()) }
    val items = remember { mutableStateOf(emptyList<SeriesItem>()) }
    val grouping = remember { mutableStateOf(true) }
    val filtering = remember { mutableStateOf(false) }

    // A change to any key cancels a running rebuild and starts over, so grouping stays true until
    // a full pass finishes.
    LaunchedEffect(state, watchProgress, userCollections, pinnedCategoryIds) {
        grouping.value = true
        val built = withContext(Dispatchers.Default) {
            buildSeriesGroups(state.items, state.categories, watchProgress, userCollections)
        }
        // Pinned ids come first in pin order, and pins with no built group are dropped. The
        // remaining groups keep buildSeriesGroups' order. For example, pins [b, x] over built
        // groups [a, b, c] give [b, a, c].
        groups.value = pinnedCategoryIds.mapNotNull { id -> built.firstOrNull { it.id == id } } +
            built.filterNot { it.id in pinnedCategoryIds }
        grouping.value = false
    }
    // Keyed on groups.value, so it reruns after every rebuild as well as on a change of selection,
    // applied query or language.
    LaunchedEffect(groups.value, selectedCategory.value, appliedQuery.value, portugueseOnly) {
        // An unknown selection, such as a saved id whose group no longer exists, gives null, and
        // null shows every series. Only the group's first provider category is requested.
        val group = groups.value.firstOrNull { it.id == selectedCategory.value }
        // A provider category of a partly loaded catalog is fetched on selection.
        group?.providerCategoryIds?.firstOrNull()
            ?.takeUnless { state.isComplete || it in state.loadedCategoryIds }
            ?.let(onLoadCategory)
        // A restart mid-pass leaves filtering true until the new pass completes.
        filtering.value = true
        items.value = withContext(Dispatchers.Default) {
            // A series is kept if the group is missing or "all", if its personalization key is in
            // itemKeys, or if its provider category is one of the group's. A group with
            // providerCategoryIds [12] includes every series of category 12, even without an item
            // key.
            val inGroup = state.items.filter { series ->
                group == null || group.id == "all" || series.personalizationKey() in group.itemKeys ||
                    series.categoryId in group.providerCategoryIds
            }
            // The text query is applied first, then the Portuguese preference, both on
            // Dispatchers.Default.
            filterSeriesItems(inGroup, appliedQuery.value).filter {
                languageConfig.matchesPortuguesePreference(it, portugueseOnly)
            }
        }
        filtering.value = false
    }
    LaunchedEffect(firstCategoryPositioned.value) {
        // runCatching absorbs the exception requestFocus throws when the requester is not yet
        // attached to a focusable node.
        if (firstCategoryPositioned.value) runCatching { firstFocus.requestFocus() }
    }
    // Saved navigation state wins; otherwise the first loaded series supplies the connection. With
    // neither, selectGroup still changes the selection but saves nothing.
    val connectionId = volatileNavigationState?.sourceConnectionId ?: state.items.firstOrNull()?.sourceConnectionId
    val selectGroup: (String) -> Unit = { id ->
        selectedCategory.value = id
        connectionId?.let { onSaveNavigationState(NavigationState(sourceConnectionId = it, destination = "series", groupId = id)) }
    }
    // The content is rebuilt on each recomposition from current values. pinned compares the
    // current selection with the pin list, and the pin toggle gets the same selection holder.
    val content = SeriesCatalogBoxContent(
        categories = groups.value,
        state = state,
        firstFocus = firstFocus,
        filterQuery = filterQuery,
        openCatalogSearch = { appliedQuery.value = filterQuery.value.trim() },
        selectGroup = selectGroup,
        selectedCategory = selectedCategory,
        firstCategoryPositioned = firstCategoryPositioned,
        loading = isLoading,
        categoryLoadingId = categoryLoadingId,
        error = errorMessage,
        onRetry = onRetry,
        onOpenSeries = onOpenSeries,
        items = items,
        grouping = grouping,
        filtering = filtering,
        portugueseCatalogOnly = portugueseOnly,
        hasAppliedCatalogFilter = appliedQuery.value.isNotEmpty(),
        pinned = selectedCategory.value in pinnedCategoryIds,
        onTogglePin = CatalogScreenPinToggle(onSavePinnedCategories, pinnedCategoryIds, selectedCategory),
    )
    // Called on the class, not through its function type, whose lowered form it does not implement.
    BoxWithConstraints(Modifier.fillMaxSize().padding(start = 24.dp, top = 16.dp, end = 24.dp)) { content.invoke(this) }
}
