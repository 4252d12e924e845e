/*
 * Runs one search per catalog source concurrently and returns once all have finished. Every
 * concurrent runSearch call receives the same mutex, match holders, search state holder and update
 * callback. Results therefore reach the caller only through those shared objects and onUpdate,
 * never through return values.
 */
package com.example.firem3u.data

import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SearchCatalog
import com.example.firem3u.model.SearchState
import com.example.firem3u.model.SeriesItem
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex

    internal class ParallelCatalogSearch(
    private val sources: List<SearchCatalog>,
    private val repository: AppRepository,
    private val connection: IptvConnection,
    private val forceRefresh: Boolean,
    private val liveIndexToken: Long,
    private val normalizedQuery: String,
    private val stateMutex: Mutex,
    private val liveMatches: Ref.ObjectRef<List<PlaybackItem>>,
    private val movieMatches: Ref.ObjectRef<List<PlaybackItem>>,
    private val seriesMatchesState: Ref.ObjectRef<List<SeriesItem>>,
    private val state: Ref.ObjectRef<SearchState>,
    private val onUpdate: (SearchState) -> Unit,
    private val movieIndexToken: Long,
    private val seriesIndexToken: Long
) {
    /**
     * coroutineScope keeps all child searches inside this call. If one fails, the others are
     * cancelled and the error is rethrown here. With an empty source list it returns at once.
     */
    suspend operator fun invoke() { coroutineScope {
        // Each async is started as the list is built, so all sources run concurrently before any
        // await begins.
        sources.map { source ->
            async {
                // The awaited value is discarded, so whatever runSearch returns is unused here.
                runSearch(
                    source = source,
                    repository = repository,
                    connection = connection,
                    forceRefresh = forceRefresh,
                    liveIndexToken = liveIndexToken,
                    normalizedQuery = normalizedQuery,
                    stateMutex = stateMutex,
                    liveMatches = liveMatches,
                    movieMatches = movieMatches,
                    seriesMatchesState = seriesMatchesState,
                    state = state,
                    onUpdate = onUpdate,
                    movieIndexToken = movieIndexToken,
                    seriesIndexToken = seriesIndexToken
                )
            }
        }
            // Awaited one after another, in source order.
            .forEach { it.await() }
    }
    }
}
