/*
 * Shows a search field with Search, Clear and Close buttons, a status line, one error line per
 * failed catalog and a grid of results. The draft text lives only in this screen. state supplies
 * the results, the pending catalogs and the failed catalogs. Playback items are split into live
 * and non-live sections that reuse PlaybackGridContent, and series get SeriesCard entries. Each
 * section is headed by a full-width title carrying its count.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SearchCatalog
import com.example.firem3u.model.SearchState
import com.example.firem3u.model.SeriesItem

/**
 * Search over the selected connection's live, movie and series catalogs. Editing the draft calls
 * [onClearSearch] (the running search no longer answers it); submitting runs [onSearch], whose
 * results arrive catalog by catalog in [state].
 */
@Composable
internal fun SearchScreen(
    state: SearchState,
    onClose: () -> Unit,
    onClearSearch: () -> Unit,
    onSearch: (String) -> Unit,
    onOpenPlayer: (PlaybackItem) -> Unit,
    onOpenSeries: (SeriesItem) -> Unit,
    favoriteKeys: Set<String>,
    onToggleFavorite: (PlaybackItem) -> Unit,
) {
    // remember has no key, so draft is seeded from submittedQuery once and later state changes
    // never overwrite what is being typed.
    var draft by remember { mutableStateOf(state.submittedQuery.orEmpty()) }
    // One holder is passed to both playback sections, so live and movie results share the same
    // action item.
    val actionItem = remember { mutableStateOf<PlaybackItem?>(null) }
    val fieldFocus = remember { FocusRequester() }
    // The field takes focus on arrival, so the remote's keyboard is one press away.
    LaunchedEffect(Unit) { fieldFocus.requestFocus() }
    // The split is redone on every recomposition. Any item not marked live is counted in the movie
    // section.
    val live = state.playbackItems.filter { it.isLive }
    val movies = state.playbackItems.filterNot { it.isLive }
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(horizontal = 48.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each edit updates draft and calls onClearSearch. The keyboard's Search action
            // submits the current draft, just as the Search button does.
            OutlinedTextField(
                draft,
                { draft = it; onClearSearch() },
                Modifier.width(480.dp).focusRequester(fieldFocus).testTag("search-field"),
                label = { Text("Channels, movies or series") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearch(draft) }),
            )
            FocusButton("Search", Modifier.testTag("search-submit")) { onSearch(draft) }
            // Clear empties the draft and submits an empty query, so onSearch decides what an
            // empty search yields. If state then reports a finished search with no hits, the
            // status asks for at least two letters.
            FocusButton("Clear", Modifier.testTag("search-clear")) { draft = ""; onSearch("") }
            FocusButton("Close", Modifier.testTag("search-close"), onClick = onClose)
        }
        // Cases are tried in order: a running search, then a finished search with no results and
        // no failures, then the never-searched hint. A search with results or failures shows no
        // status. A submitted "a " trims to length 1 and reads "Type at least two letters". "news"
        // with no hits reads Nothing found for "news".
        val status = when {
            // joinToString separates with ", ", so two pending catalogs read "Searching live TV,
            // movies…".
            state.isSearching -> "Searching ${state.pendingCatalogs.joinToString { it.label() }}…"
            state.hasSearched && live.isEmpty() && movies.isEmpty() && state.seriesItems.isEmpty() && state.failedCatalogs.isEmpty() ->
                if (state.submittedQuery.orEmpty().trim().length < 2) "Type at least two letters" else "Nothing found for \"${state.submittedQuery}\""
            !state.hasSearched -> "Type a name and press Search"
            else -> null
        }
        status?.let { Text(it, Modifier.testTag("search-status"), style = MaterialTheme.typography.titleMedium) }
        // Each failure gets its own line with the label capitalised, for example "Movies:
        // timeout".
        state.failedCatalogs.forEach { (catalog, message) ->
            Text("${catalog.label().replaceFirstChar(Char::uppercase)}: $message", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleMedium)
        }
        // Adaptive(320.dp) fits as many columns of at least 320 dp as the width allows. A 1000 dp
        // grid gets three, since 3 × 320 plus two 12 dp gaps is 984.
        LazyVerticalGrid(
            GridCells.Adaptive(320.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (live.isNotEmpty()) {
                resultHeader("Live TV (${live.size})")
                // The result of PlaybackGridContent is invoked with this grid scope to add the
                // section's items. The list is wrapped in a new state holder each time this block
                // runs.
                PlaybackGridContent(mutableStateOf(live), favoriteKeys, onToggleFavorite, onOpenPlayer, actionItem)(this)
            }
            if (movies.isNotEmpty()) {
                resultHeader("Movies (${movies.size})")
                PlaybackGridContent(mutableStateOf(movies), favoriteKeys, onToggleFavorite, onOpenPlayer, actionItem)(this)
            }
            if (state.seriesItems.isNotEmpty()) {
                resultHeader("Series (${state.seriesItems.size})")
                // Keys must be unique across the whole grid. Series keys therefore start with
                // "series" and include the connection id.
                items(state.seriesItems, key = { "series\n${it.sourceConnectionId}\n${it.id}" }) { series ->
                    SeriesCard(series = series, onClick = { onOpenSeries(series) })
                }
            }
        }
    }
}

private fun LazyGridScope.resultHeader(title: String) {
    // maxLineSpan makes the header fill a whole row whatever column count Adaptive chose, so each
    // section starts on a fresh line.
    item(span = { GridItemSpan(maxLineSpan) }) {
        Text(title, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * Labels are lower case for use mid-sentence in the status line, and the failure lines capitalise
 * the first letter. The when is exhaustive over the enum, so a new catalog does not compile until
 * it has a label.
 */
private fun SearchCatalog.label(): String = when (this) {
    SearchCatalog.LIVE -> "live TV"
    SearchCatalog.MOVIES -> "movies"
    SearchCatalog.SERIES -> "series"
}
