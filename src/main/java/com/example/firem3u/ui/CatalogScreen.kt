/*
 * Builds the Live TV and Movies catalog screen from a CatalogState and passes the display work to
 * CatalogRowsScaffold. The data flows in four stages. State items drop hidden keys and, for
 * Movies, non-Portuguese titles, giving visibleItems. An effect then builds the groups on a
 * background dispatcher, adds placeholder rows for unloaded categories and moves pinned groups to
 * the front. A second effect filters and sorts the selected group's items into the items holder.
 * Each effect raises a flag (grouping or filtering) while it runs, and the scaffold reads these
 * flags to show loading text. Choosing a group can trigger an on-demand category load and saves
 * the navigation state. A set preview item is sent to the shared MediaController and shown in
 * LivePreviewPanel, and a set actionItem opens the actions dialog.
 */
package com.example.firem3u.ui

import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.media3.session.MediaController
import com.example.firem3u.data.PROVIDER_GROUP_PREFIX
import com.example.firem3u.data.SmartGroup
import com.example.firem3u.data.favoriteKey
import com.example.firem3u.data.personalizationKey
import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.EpgNowNext
import com.example.firem3u.model.NavigationState
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.UserCollection
import com.example.firem3u.model.WatchProgress
import com.example.firem3u.playback.PlaybackCommands
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Live TV and Movies: the group sidebar, the channel list (Live TV) or poster grid (Movies) of the
 * selected group, and a preview panel for the channel previewed on the shared controller.
 * onPreview is Live TV's preview click (a second click goes full screen), categoryLoadingId is the
 * category being loaded and onLoadCategory loads a category on demand.
 */
@Composable
internal fun CatalogScreen(
    title: String,
    searchQuery: String,
    state: CatalogState,
    isLoading: Boolean,
    errorMessage: String?,
    emptyMessage: String,
    footerMessage: String?,
    onRefresh: (() -> Unit)?,
    onBack: () -> Unit,
    onPlay: (PlaybackItem) -> Unit,
    onPreview: ((PlaybackItem) -> Unit)?,
    previewItem: PlaybackItem?,
    mediaController: MediaController?,
    favoriteKeys: Set<String>,
    onToggleFavorite: (PlaybackItem) -> Unit,
    epgByItemId: Map<String, EpgNowNext>?,
    epgRequestedItemIds: Set<String>?,
    epgLoadingItemIds: Set<String>?,
    onLoadEpg: ((PlaybackItem) -> Unit)?,
    onOpenTvGuide: ((List<PlaybackItem>) -> Unit)?,
    onReload: () -> Unit,
    portugueseCatalogOnly: Boolean,
    includeRegionRestrictedByDefault: Boolean,
    categoryLoadingId: String?,
    onLoadCategory: (String) -> Unit,
    watchProgress: List<WatchProgress>,
    userCollections: List<UserCollection>,
    hiddenItemKeys: Set<String>,
    onSaveCollection: (UserCollection) -> Unit,
    onSaveCollections: (List<UserCollection>) -> Unit,
    onSaveNavigationState: (NavigationState) -> Unit,
    volatileNavigationState: NavigationState?,
    onToggleHidden: (PlaybackItem) -> Unit,
    pinnedCategoryIds: List<String>,
    onSavePinnedCategories: (List<String>) -> Unit,
) {
    // Uses the same exact-title test as CatalogRowsScaffold.
    val isMovies = title == "Movies"
    // The Portuguese-only setting applies only to Movies; Live TV ignores it.
    val portugueseOnly = isMovies && portugueseCatalogOnly
    val context = LocalContext.current
    // The config is loaded once for the life of this composition. Any exception during loading
    // falls back to a default CatalogLanguageConfig().
    val languageConfig = remember { runCatching { loadCatalogLanguageConfig(context) }.getOrDefault(CatalogLanguageConfig()) }
    // searchQuery is the remember key, so a new incoming searchQuery reruns the factory and
    // replaces both the draft and the applied holders.
    val filterQuery = remember(searchQuery, calculation = CatalogFilterQueryState)
    val appliedFilterQuery = remember(searchQuery, calculation = CatalogAppliedFilterQueryState)
    // These holders have no key, so the sort and language choices last as long as the screen stays
    // in composition.
    val sortMode = remember(calculation = CatalogSortModeState)
    val audioLanguageId = remember(calculation = CatalogAppliedAudioLanguageIdState)
    val subtitleLanguageId = remember(calculation = CatalogAppliedSubtitleLanguageIdState)
    // Starts on the group saved in volatileNavigationState, or "all" if there is none. Because it
    // is remembered once, later changes to volatileNavigationState do not move the selection.
    val selectedCategory = remember { mutableStateOf(volatileNavigationState?.groupId ?: "all") }
    val firstFocus = remember { FocusRequester() }
    val firstCategoryPositioned = remember { mutableStateOf(false) }
    val groups = remember { mutableStateOf(emptyList<SmartGroup>()) }
    val items = remember { mutableStateOf(emptyList<PlaybackItem>()) }
    // Starts as true so that the scaffold shows "Preparing…" until the first group build finishes.
    val grouping = remember { mutableStateOf(true) }
    val filtering = remember { mutableStateOf(false) }
    // A non-null value opens CatalogItemActions at the end of the screen.
    val actionItem = remember { mutableStateOf<PlaybackItem?>(null) }
    // Passed to the scaffold's LazyColumn so that the filter effect can scroll it back to the top.
    val itemListState = rememberLazyListState()

    // Hidden items never show; Movies may keep only titles with Portuguese audio or subtitles.
    val visibleItems = remember(state.items, hiddenItemKeys, portugueseOnly, languageConfig) {
        // Items are matched against the hidden set by favoriteKey, not by personalizationKey.
        state.items.filter { favoriteKey(it) !in hiddenItemKeys && languageConfig.matchesPortuguesePreference(it, portugueseOnly) }
    }
    // A change to any key cancels the running build and starts a new one.
    LaunchedEffect(visibleItems, state.categories, watchProgress, favoriteKeys, userCollections, pinnedCategoryIds) {
        grouping.value = true
        // The whole build runs on Dispatchers.Default, and only its result is assigned back to
        // groups.
        groups.value = withContext(Dispatchers.Default) {
            val built = catalogPlaybackGroups(visibleItems, state, watchProgress, favoriteKeys, userCollections, title)
            // The ids of the built groups are used to drop placeholders that would duplicate an
            // existing row.
            val ids = built.mapTo(HashSet()) { it.id }
            // Categories not loaded yet still get a row, loaded when chosen.
            val notLoaded = if (state.isComplete) emptyList() else state.categories.filter { it.id != "all" && it.id !in state.loadedCategoryIds }
            // Placeholders for unloaded categories are appended after the built groups.
            val all = built + notLoaded.map(ProviderPlaceholderGroup).filter { it.id !in ids }
            // Pinned ids keep their pinned order, and ids that have no matching group are skipped.
            // Example: pinned [b, x] with all groups [a, b, c] gives [b].
            val pinned = pinnedCategoryIds.mapNotNull { id -> all.firstOrNull { it.id == id } }
            // Subtracting a set keeps the original order of the rest. Example: the list above
            // becomes [b, a, c].
            pinned + (all - pinned.toSet())
        }
        // Reset only after the groups are assigned, so the scaffold never shows an empty group
        // list as finished.
        grouping.value = false
    }
    // This value is rebuilt on every recomposition. It serves as a key of the filter effect and as
    // part of the scroll-selection comparison, so changing either language id reruns filtering and
    // scrolls to the top.
    val languageFilter = CatalogLanguageFilter(audioLanguageId.value, subtitleLanguageId.value)
    // A one-slot array is a holder that Compose does not observe, so writing to it never causes a
    // recomposition. It starts as null, which makes the first filter run always scroll to item 0.
    val shownSelection = remember { arrayOfNulls<Any>(1) }
    LaunchedEffect(groups.value, selectedCategory.value, appliedFilterQuery.value, sortMode.value, languageFilter) {
        filtering.value = true
        // This is null when the selected id is not among the groups yet, for example before
        // grouping finishes. In that case groupItems returns every visible item.
        val group = groups.value.firstOrNull { it.id == selectedCategory.value }
        items.value = withContext(Dispatchers.Default) {
            filterAndSortCatalogItems(title, groupItems(group, visibleItems), languageFilter, languageConfig, appliedFilterQuery, sortMode)
        }
        // Cleared only after items is assigned, so the empty-state text cannot flash while
        // filtering runs.
        filtering.value = false
        // Another group, filter or order starts at the top; a regrouping (e.g. a favourite) keeps the position.
        val selection = listOf(selectedCategory.value, appliedFilterQuery.value, sortMode.value, languageFilter)
        // Example: toggling a favourite rebuilds the groups and reruns this effect, but the
        // selection list is unchanged, so no scroll happens.
        if (selection != shownSelection[0]) {
            shownSelection[0] = selection
            // Applied at the list's next measure, with the new items (a forced remeasure here can trip Compose's node reuse).
            itemListState.requestScrollToItem(0)
        }
    }
    // The previewed channel plays on the shared session through its PLAY_STREAM command.
    LaunchedEffect(previewItem?.personalizationKey(), mediaController) {
        // Nothing is sent when there is no preview item. The effect key is the item's
        // personalizationKey, so the same item is not sent again when it recomposes.
        val item = previewItem ?: return@LaunchedEffect
        // The command is skipped while the controller is null.
        mediaController?.sendCustomCommand(
            PlaybackCommands.playStreamCommand(),
            PlaybackCommands.playStreamArgs(item.url, item.title, item.headers, item.isLive),
        )
    }
    // Updates the selection first, so the filter effect reruns whether or not a load starts.
    val selectGroup: (String) -> Unit = { id ->
        selectedCategory.value = id
        val categoryId = id.removePrefix(PROVIDER_GROUP_PREFIX)
        if (id.startsWith(PROVIDER_GROUP_PREFIX) && !state.isComplete && categoryId !in state.loadedCategoryIds) {
            // A load is requested only for provider groups that are not yet loaded, and only while
            // the catalog is incomplete. The prefix is removed before the call. Navigation state
            // is saved only when there is at least one item, because the connection id comes from
            // the first item.
            onLoadCategory(categoryId)
        }
        state.items.firstOrNull()?.sourceConnectionId?.let { connectionId ->
            onSaveNavigationState(NavigationState(sourceConnectionId = connectionId, destination = if (isMovies) "movies" else "live", groupId = id))
        }
    }

    // The screen is a vertical column of the toolbar, an optional footer, and then the catalog
    // body with the preview panel.
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            FocusButton("Sort: ${sortMode.value.label}", onClick = CatalogScreenSortModeCycle(sortMode))
            // The pin controls are hidden for the "all" group.
            if (selectedCategory.value != "all") {
                val pinned = selectedCategory.value in pinnedCategoryIds
                FocusButton(if (pinned) "Unpin group" else "Pin group", onClick = CatalogScreenPinToggle(onSavePinnedCategories, pinnedCategoryIds, selectedCategory))
                // indexOf > 0 means the group is pinned and is not already first, which is the
                // only case movedUp can handle.
                if (pinned && pinnedCategoryIds.indexOf(selectedCategory.value) > 0) {
                    FocusButton("Move group up", onClick = { onSavePinnedCategories(movedUp(pinnedCategoryIds, selectedCategory.value)) })
                }
            }
            if (isMovies) {
                // The label shows "Any" when labelFor gives null, which includes the null id used
                // for no filter.
                FocusButton("Audio: ${languageConfig.labelFor(audioLanguageId.value) ?: "Any"}", onClick = { audioLanguageId.cycle(languageConfig) })
                FocusButton("Subtitles: ${languageConfig.labelFor(subtitleLanguageId.value) ?: "Any"}", onClick = { subtitleLanguageId.cycle(languageConfig) })
            }
            // The TV guide receives the items holder, which is the current filtered and sorted
            // list.
            onOpenTvGuide?.let { FocusButton("TV guide", onClick = CatalogScreenOpenEpgGrid(it, items)) }
            // The button is shown only when the caller supplies onRefresh.
            onRefresh?.let { FocusButton("Refresh", onClick = it) }
        }
        footerMessage?.let { Text(it, fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 6.dp)) }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxSize()) {
            // CatalogRowsScaffold is an extension on BoxWithConstraintsScope, so it needs this box
            // to read maxWidth.
            BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
                // A click calls onPreview when it is present, which is Live TV's preview, and
                // onPlay otherwise. Null EPG inputs become empty collections, and a null onLoadEpg
                // becomes a no-op.
                CatalogRowsScaffold(
                    title = title,
                    categories = groups.value,
                    catalogState = state,
                    firstFocus = firstFocus,
                    filterQuery = filterQuery,
                    openCatalogSearch = {},
                    appliedFilterQuery = appliedFilterQuery,
                    selectGroup = selectGroup,
                    selectedCategory = selectedCategory,
                    firstCategoryPositioned = firstCategoryPositioned,
                    loading = isLoading,
                    categoryLoadingId = categoryLoadingId,
                    error = errorMessage,
                    onRetry = onReload,
                    itemListState = itemListState,
                    items = items,
                    grouping = grouping,
                    filtering = filtering,
                    portugueseCatalogOnly = portugueseOnly,
                    hasAppliedCatalogFilter = appliedFilterQuery.value.isNotBlank() || languageFilter.isActive,
                    emptyText = emptyMessage,
                    favoriteKeys = favoriteKeys,
                    onToggleFavorite = onToggleFavorite,
                    onPlay = onPreview ?: onPlay,
                    actionItem = actionItem,
                    epgByItemId = epgByItemId.orEmpty(),
                    epgLoadingItemIds = epgLoadingItemIds.orEmpty(),
                    epgRequestedItemIds = epgRequestedItemIds.orEmpty(),
                    onLoadEpg = { onLoadEpg?.invoke(it) },
                )
            }
            // The panel needs both an item and a controller. It takes 320dp plus padding from the
            // right side of the row.
            if (previewItem != null && mediaController != null) {
                // A map entry for the item is passed first, and the panel falls back to the item's
                // own EPG.
                LivePreviewPanel(previewItem, epgByItemId?.get(previewItem.id), mediaController)
            }
        }
    }
    // The dialog is drawn after the main column, and its onDismiss clears actionItem, which closes
    // it.
    actionItem.value?.let { item ->
        CatalogItemActions(
            item = item,
            isFavorite = favoriteKey(item) in favoriteKeys,
            collections = userCollections,
            onPlay = onPlay,
            onToggleFavorite = onToggleFavorite,
            onToggleHidden = onToggleHidden,
            onSaveCollection = onSaveCollection,
            onDismiss = { actionItem.value = null },
        )
    }
}

/** The items of one group: provider groups by category, smart groups by their keys, "all" (or none) everything. */
private fun groupItems(group: SmartGroup?, items: List<PlaybackItem>): List<PlaybackItem> = when {
    // A null group means the selected id is not among the built groups, and everything is shown.
    group == null || group.id == "all" -> items
    // A provider group keeps the items whose categoryId equals the id without the prefix. Smart
    // groups follow the order of itemKeys, drop keys with no visible item, and on duplicate keys
    // use the last item.
    group.id.startsWith(PROVIDER_GROUP_PREFIX) -> group.id.removePrefix(PROVIDER_GROUP_PREFIX).let { id -> items.filter { it.categoryId == id } }
    else -> items.associateBy { it.personalizationKey() }.let { byKey -> group.itemKeys.mapNotNull(byKey::get) }
}

/**
 * Requires id to be at an index of 1 or more, which the button check ensures. Example: [a, b, c]
 * with "c" gives [a, c, b].
 */
private fun movedUp(ids: List<String>, id: String): List<String> {
    val index = ids.indexOf(id)
    // The id is removed first and then inserted one place earlier in the shortened list.
    return ids.toMutableList().apply { add(index - 1, removeAt(index)) }
}

/** Any -> each configured language in turn -> Any. */
private fun MutableState<String?>.cycle(config: CatalogLanguageConfig) {
    // A null at the front stands for "Any".
    val ids = listOf<String?>(null) + config.languages.map { it.id }
    // Example: with ids [null, x, y] and a value of y, index 2 plus 1 wraps to 0, giving null. An
    // unknown value has indexOf -1, which also gives null.
    value = ids[(ids.indexOf(value) + 1) % ids.size]
}

/**
 * Shows the previewed channel's video above its title, its now and next EPG, and a full-screen
 * hint.
 */
@Composable
private fun LivePreviewPanel(item: PlaybackItem, epg: EpgNowNext?, controller: MediaController) {
    Column(Modifier.padding(start = 16.dp).width(320.dp).testTag("live-preview")) {
        // The factory attaches a new SurfaceView to the controller, and onRelease detaches it when
        // the view leaves composition.
        AndroidView(
            factory = { SurfaceView(it).also(controller::setVideoSurfaceView) },
            onRelease = { controller.clearVideoSurfaceView(it) },
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black, RoundedCornerShape(8.dp)),
        )
        // The title is shown under the video.
        Text(item.title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 10.dp))
        (epg ?: item.epg)?.let { now ->
            now.now?.let { Text("Now: ${it.title}", fontSize = 17.sp) }
            now.next?.let { Text("Next: ${it.title}", fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // The same click handler that started the preview is expected to open full screen on a
        // second press.
        Text("Press OK again for full screen", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 8.dp))
    }
}

/** Actions for one item (long press): play, favourite, hide, and collections (toggle, create, rename). */
@Composable
private fun CatalogItemActions(
    item: PlaybackItem,
    isFavorite: Boolean,
    collections: List<UserCollection>,
    onPlay: (PlaybackItem) -> Unit,
    onToggleFavorite: (PlaybackItem) -> Unit,
    onToggleHidden: (PlaybackItem) -> Unit,
    onSaveCollection: (UserCollection) -> Unit,
    onDismiss: () -> Unit,
) {
    // This one text state is shared by the create field and every Rename button.
    val newName = remember { mutableStateOf("") }
    // Controls whether the name field and Create button replace the "New collection" button.
    val naming = remember { mutableStateOf(false) }
    // Collection membership is tested by personalizationKey.
    val key = item.personalizationKey()
    // Tapping outside the dialog or pressing back calls onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .width(520.dp)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
                .padding(20.dp)
                .verticalScroll(rememberScrollState())
                .testTag("catalog-actions"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(item.title, style = MaterialTheme.typography.titleLarge)
            // Play closes the dialog before playing, while the other actions run first and then
            // close it.
            FocusButton("Play", Modifier.fillMaxWidth(), onClick = { onDismiss(); onPlay(item) })
            FocusButton(if (isFavorite) "Remove from favourites" else "Add to favourites", Modifier.fillMaxWidth(), onClick = { onToggleFavorite(item); onDismiss() })
            FocusButton("Hide", Modifier.fillMaxWidth(), onClick = { onToggleHidden(item); onDismiss() })
            // Collections are listed by their order field.
            collections.sortedBy { it.order }.forEach { collection ->
                val included = key in collection.itemKeys
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The label depends on whether the item's key is already in this collection.
                    FocusButton((if (included) "Remove from " else "Add to ") + collection.name, Modifier.weight(1f), onClick = ToggleItemInCollection(included, collection, item, onSaveCollection))
                    // Rename uses whatever name is typed in the shared field, trimmed. It is
                    // enabled only when that text is not blank, and it clears the field
                    // afterwards.
                    FocusButton("Rename", enabled = newName.value.isNotBlank(), onClick = { onSaveCollection(collection.copy(name = newName.value.trim())); newName.value = "" })
                }
            }
            // The name field (and the keyboard with it) shows only when asked for.
            if (naming.value) {
                // singleLine keeps the Enter key from adding line breaks to the name.
                OutlinedTextField(newName.value, { newName.value = it }, label = { Text("Collection name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // Enabled only for a name that is not blank.
                FocusButton("Create collection", Modifier.fillMaxWidth(), enabled = newName.value.isNotBlank(), onClick = CreateCollection(item, collections, newName, onSaveCollection))
            } else {
                // Only sets naming, which shows the field on the next recomposition.
                FocusButton("New collection or name…", Modifier.fillMaxWidth(), onClick = { naming.value = true })
            }
            // Closes the dialog without changing anything.
            FocusButton("Close", Modifier.fillMaxWidth(), onClick = onDismiss)
        }
    }
}
