/*
 * Runs a search against one catalog and merges the outcome into a search state that several runs
 * share. runSearch loads the chosen catalog through the repository and matches the normalized
 * query on Dispatchers.Default, using that catalog's index token. It then hands either the matches
 * or the caught error to searchPublish. searchPublish holds the shared mutex while it updates the
 * per-catalog match refs and rebuilds the state, so concurrent runs that share the refs and the
 * mutex publish one at a time. Each publish removes its source from pendingCatalogs, whether the
 * catalog succeeded or failed.
 */
package com.example.firem3u.data

import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SearchCatalog
import com.example.firem3u.model.SearchState
import com.example.firem3u.model.SeriesItem
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Loads the chosen catalog, matches the query on the default dispatcher and publishes the matches or the failure.
suspend fun runSearch(
    source: SearchCatalog,
    repository: AppRepository,
    connection: IptvConnection,
    forceRefresh: Boolean,
    liveIndexToken: Long,
    normalizedQuery: String,
    stateMutex: Mutex,
    liveMatches: Ref.ObjectRef<List<PlaybackItem>>,
    movieMatches: Ref.ObjectRef<List<PlaybackItem>>,
    seriesMatchesState: Ref.ObjectRef<List<SeriesItem>>,
    state: Ref.ObjectRef<SearchState>,
    onUpdate: (SearchState) -> Unit,
    movieIndexToken: Long,
    seriesIndexToken: Long,
) {
    // Both the catalog load and the index search sit inside this try, so a failure in either one
    // is reported against the same source.
    try {
        when (source) {
            SearchCatalog.LIVE -> {
                // The forceRefresh flag is passed straight to the catalog load, and the search
                // below only ever sees the catalog this call returns.
                val catalog = repository.liveCatalog(connection, forceRefresh)
                // The matching runs on the default dispatcher, and only the live token is passed;
                // the movie and series tokens are ignored for this source.
                val matches = withContext(Dispatchers.Default) {
                    repository.searchLiveIndex(
                        connection = connection,
                        catalog = catalog,
                        liveIndexToken = liveIndexToken,
                        normalizedQuery = normalizedQuery,
                    )
                }
                searchPublish(
                    stateMutex = stateMutex,
                    liveMatches = liveMatches,
                    movieMatches = movieMatches,
                    seriesMatchesState = seriesMatchesState,
                    state = state,
                    onUpdate = onUpdate,
                    source = source,
                    matches = matches,
                )
            }
            // This branch has the same shape as the live branch, but it uses the movie catalog,
            // movieIndexToken and the movie match ref.
            SearchCatalog.MOVIES -> {
                val catalog = repository.movieCatalog(connection, forceRefresh)
                val matches = withContext(Dispatchers.Default) {
                    repository.searchMovieIndex(
                        connection = connection,
                        catalog = catalog,
                        movieIndexToken = movieIndexToken,
                        normalizedQuery = normalizedQuery,
                    )
                }
                searchPublish(
                    stateMutex = stateMutex,
                    liveMatches = liveMatches,
                    movieMatches = movieMatches,
                    seriesMatchesState = seriesMatchesState,
                    state = state,
                    onUpdate = onUpdate,
                    source = source,
                    matches = matches,
                )
            }
            SearchCatalog.SERIES -> {
                val catalog = repository.seriesCatalog(connection, forceRefresh)
                val matches = withContext(Dispatchers.Default) {
                    repository.searchSeriesIndex(
                        connection = connection,
                        catalog = catalog,
                        seriesIndexToken = seriesIndexToken,
                        normalizedQuery = normalizedQuery,
                    )
                }
                // Series results go through the seriesMatches parameter, and the matches default
                // stays an empty list that searchPublish ignores for SERIES.
                searchPublish(
                    stateMutex = stateMutex,
                    liveMatches = liveMatches,
                    movieMatches = movieMatches,
                    seriesMatchesState = seriesMatchesState,
                    state = state,
                    onUpdate = onUpdate,
                    source = source,
                    seriesMatches = matches,
                )
            }
            else -> Unit
        }
    } catch (error: CancellationException) {
        // Rethrowing lets cancellation of the coroutine propagate instead of being recorded as a
        // catalog failure.
        throw error
    } catch (error: Throwable) {
        // Any other failure is published with an error, so this source leaves pendingCatalogs and
        // its old matches stay in place.
        searchPublish(
            stateMutex = stateMutex,
            liveMatches = liveMatches,
            movieMatches = movieMatches,
            seriesMatchesState = seriesMatchesState,
            state = state,
            onUpdate = onUpdate,
            source = source,
            error = error,
        )
    }
}

// Records one catalog's matches or failure and publishes the combined state, one catalog at a time.
internal suspend fun searchPublish(
    stateMutex: Mutex,
    liveMatches: Ref.ObjectRef<List<PlaybackItem>>,
    movieMatches: Ref.ObjectRef<List<PlaybackItem>>,
    seriesMatchesState: Ref.ObjectRef<List<SeriesItem>>,
    state: Ref.ObjectRef<SearchState>,
    onUpdate: (SearchState) -> Unit,
    source: SearchCatalog,
    matches: List<PlaybackItem> = emptyList(),
    seriesMatches: List<SeriesItem> = emptyList(),
    error: Throwable? = null,
) {
    // The refs and the state are read and written only under the lock; without it, two catalogs
    // finishing together could each rebuild from a stale state and drop the other's matches.
    stateMutex.withLock {
        // A failed catalog keeps its previous matches and only records the failure.
        if (error == null) {
            when (source) {
                // A new result replaces this catalog's earlier matches rather than adding to them.
                SearchCatalog.LIVE -> liveMatches.element = matches
                SearchCatalog.MOVIES -> movieMatches.element = matches
                SearchCatalog.SERIES -> seriesMatchesState.element = seriesMatches
            }
        }
        // For example, 3 live and 5 movie matches, one movie sharing a favoriteKey with a live
        // item, give 7 playback items before the SEARCH_RESULT_LIMIT cap.
        val current = state.element
        // Live items come first, so on a duplicate favoriteKey the live item wins; the cap applies
        // to the combined list.
        state.element = current.copy(
            playbackItems = (liveMatches.element + movieMatches.element)
                .distinctBy { it.favoriteKey() }
                .take(AppRepository.SEARCH_RESULT_LIMIT),
            seriesItems = seriesMatchesState.element.distinctBy { it.id }.take(AppRepository.SEARCH_RESULT_LIMIT),
            pendingCatalogs = current.pendingCatalogs - source,
            failedCatalogs = if (error == null) {
                // A success leaves failedCatalogs untouched, including any earlier entry for this
                // same source.
                current.failedCatalogs
            } else {
                // Adding the pair replaces any earlier failure for this source, and a null message
                // falls back to the fixed text.
                current.failedCatalogs + (source to (error.message ?: "Catalog unavailable"))
            },
        )
        // The callback runs while the mutex is held, so updates arrive in the same order as the
        // state changes.
        onUpdate(state.element)
    }
}
