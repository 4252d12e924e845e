/*
 * Runs AppRepository.search against a demo connection and an M3U playlist served by a local
 * ProviderServer, collecting every SearchState passed to the progress callback. Each test checks
 * the returned state together with the sequence of updates: which catalogs start as pending, how
 * many updates arrive, and whether the last update equals the return value. The repository is
 * built with no catalog disk cache. The server is closed after each test.
 */
package com.example.firem3u.data

import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.SearchCatalog
import com.example.firem3u.model.SearchState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.ProviderServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SearchTest {
    @get:Rule val temp = TemporaryFolder()
    private val server = ProviderServer()
    private val repository = AppRepository(RuntimeEnvironment.getApplication(), catalogDiskCache = null)
    private val m3u = IptvConnection("m3u", "Stub playlist", ConnectionType.M3U, url = server.url("provider/playlist.m3u"))
    private val demo = IptvConnection("demo-movies-series", "Demo Movies & Series", ConnectionType.DEMO)

    @After fun stop() = server.close()

    /**
     * Runs one search to completion on the calling thread, always with false as the third
     * argument, and appends every progress state to updates so callers can assert on the sequence.
     */
    private fun search(connection: IptvConnection, query: String, updates: MutableList<SearchState> = mutableListOf()) =
        runBlocking { repository.search(connection, query, false) { updates += it } }

    @Test
    fun queryFindsWordsInAnyOrderAcrossLiveMoviesAndSeries() {
        val updates = mutableListOf<SearchState>()
        val result = search(demo, "PLAYBACK", updates)

        assertEquals(listOf("Playback Test Channel", "Tears of Steel"), result.playbackItems.map { it.title })
        assertEquals(listOf("Playback Lab"), result.seriesItems.map { it.title })
        assertEquals(SearchCatalog.entries.toSet(), updates.first().pendingCatalogs)
        // The demo search yields exactly four updates, and the last must be the very state the
        // call returns.
        assertEquals(4, updates.size)
        assertEquals(result, updates.last())
        assertTrue(!result.isSearching && result.failedCatalogs.isEmpty())

        // Word order and case are ignored: "steel tears" still finds "Tears of Steel", and spaces
        // around or between words make no difference.
        assertEquals(listOf("Tears of Steel"), search(demo, "steel tears").playbackItems.map { it.title })
        assertEquals(listOf("Playback Lab"), search(demo, " lab  playback ").seriesItems.map { it.title })
    }

    @Test
    fun oneLetterQueryReturnsNothing() {
        val updates = mutableListOf<SearchState>()
        // A query that trims to one letter gives the default empty SearchState, both as the result
        // and as the only update.
        assertEquals(SearchState(), search(demo, " p ", updates))
        assertEquals(listOf(SearchState()), updates)
    }

    @Test
    fun m3uConnectionSearchesLiveOnly() {
        val updates = mutableListOf<SearchState>()
        val result = search(m3u, "sports", updates)

        // An M3U connection has only a live catalog, so LIVE is the only pending catalog from the
        // first update on.
        assertEquals(setOf(SearchCatalog.LIVE), updates.first().pendingCatalogs)
        assertEquals(listOf("Sports Arena", "Sports Extra"), result.playbackItems.map { it.title })
        assertTrue(result.seriesItems.isEmpty() && result.failedCatalogs.isEmpty() && !result.isSearching)
    }

    @Test
    fun resultsAreCappedAt300() {
        val playlist = temp.newFile("many.m3u").apply {
            // 350 generated entries, each an EXTINF line followed by its stream URL, go 50 past
            // the limit the test expects.
            writeText((1..350).joinToString("\n", "#EXTM3U\n") { "#EXTINF:-1,Channel $it\nhttp://cdn.example/$it.ts" })
        }
        // The copy gets its own id and reads the playlist from the temporary file through its file
        // URI.
        val result = search(m3u.copy(id = "many", url = playlist.toURI().toString()), "channel")
        assertEquals(300, result.playbackItems.size)
    }

    @Test
    fun newerQuerySupersedesOlderOne() = runBlocking {
        // The one-second delay keeps the older search's playlist request open long enough for the
        // test to cancel it mid-load.
        server.delayMs = 1_000
        val older = mutableListOf<SearchState>()
        val olderJob = launch(Dispatchers.IO) { repository.search(m3u, "sports", false) { older += it } }
        // The older search is cancelled, as the screen does when a newer query comes, while its
        // playlist is still loading.
        while (server.requests.isEmpty()) Thread.sleep(10)
        // The delay is cleared before the newer query so that it completes straight away.
        server.delayMs = 0
        olderJob.cancel()
        val newer = repository.search(m3u, "news", false) {}
        olderJob.join()

        assertEquals(listOf("News One HD"), newer.playbackItems.map { it.title })
        // The cancelled search delivered only its first, still-searching update and never a
        // finished result.
        assertEquals(1, older.size)
        assertTrue(older.single().isSearching)
    }
}
