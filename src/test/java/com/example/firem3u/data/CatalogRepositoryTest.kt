/*
 * Exercises AppRepository against a local ProviderServer playlist and the built-in demo
 * connection. Tests build repositories through repository(), and some share one CatalogDiskCache
 * in a temporary folder whose clock is the nowMs field, so time can be moved by hand. Counting the
 * server's playlist requests shows whether a load came from memory, from disk or from the network.
 * The tests cover M3U parsing, the demo library, disk cache freshness and invalidation, error
 * messages, and freeing memory per connection.
 */
package com.example.firem3u.data

import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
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
class CatalogRepositoryTest {
    @get:Rule val temp = TemporaryFolder()
    private val server = ProviderServer()
    private val m3u = IptvConnection("m3u", "Stub playlist", ConnectionType.M3U, url = server.url("provider/playlist.m3u"))
    private val demo = IptvConnection("demo-movies-series", "Demo Movies & Series", ConnectionType.DEMO)
    /**
     * A clock moved by hand: the cache reads it through the lambda on every check, so adding to it
     * ages every stored copy at once.
     */
    private var nowMs = 1_000_000L
    /**
     * lazy waits to read temp.root until a test body runs, after the rule has created the folder;
     * reading it earlier throws.
     */
    private val diskCache by lazy { CatalogDiskCache(temp.root, nowMs = { nowMs }) }

    @After fun stop() = server.close()

    /**
     * Each call makes a new repository, which the tests treat as a restart; only the cache passed
     * in links one repository to the next.
     */
    private fun repository(cache: CatalogDiskCache? = null) =
        AppRepository(RuntimeEnvironment.getApplication(), catalogDiskCache = cache)

    /**
     * Counts only the playlist path, so the number is how many times the M3U catalog was fetched
     * from the network.
     */
    private fun playlistRequests() = server.requests.count { it.path == "/provider/playlist.m3u" }

    @Test
    fun m3uPlaylistLoadsChannelsWithGroupsHeadersAndLogos() = runBlocking {
        val repository = repository()
        val catalog = repository.liveCatalog(m3u)
        val byTitle = catalog.items.associateBy { it.title }

        // The repeated stream URL ("News One Backup") is dropped; untitled entries take tvg-name.
        assertEquals(listOf("News One HD", "Sports Arena", "Sports Extra", "Movie Night", "Weather Now"), catalog.items.map { it.title })
        // #EXTGRP sets a group, and an entry without any group falls back to "Channels".
        assertEquals(listOf("news" to "News", "sports" to "Sports", "cinema" to "Cinema", "channels" to "Channels"),
            catalog.categories.map { it.id to it.name })
        // Category ids follow the items in playlist order. Both sports channels share one id,
        // which is why four categories cover five channels.
        assertEquals(listOf("news", "sports", "sports", "cinema", "channels"), catalog.items.map { it.categoryId })
        assertTrue(catalog.items.all { it.isLive && it.sourceConnectionId == "m3u" })

        val news = byTitle.getValue("News One HD")
        // Stream and logo URLs come out on the stub server's address, while the Sports Arena logo
        // keeps its own host.
        assertEquals(server.url("provider/streams/news.ts"), news.url)
        assertEquals(server.url("provider/logos/news.png"), news.posterUrl)
        assertEquals(mapOf("User-Agent" to "NewsPlayer/2.0", "Referer" to "http://news.example/"), news.headers)
        assertEquals("http://img.example/sports.png", byTitle.getValue("Sports Arena").posterUrl)
        assertEquals(mapOf("User-Agent" to "SportsPlayer/1.0", "Cookie" to "session=abc"), byTitle.getValue("Sports Arena").headers)
        assertEquals(mapOf("Referer" to "http://sports.example/", "User-Agent" to "Kodi/20"), byTitle.getValue("Sports Extra").headers)
        val movieNight = byTitle.getValue("Movie Night")
        assertEquals("http://cdn.example/cinema/night.m3u8", movieNight.url)
        assertEquals(mapOf("User-Agent" to "CinemaBox", "Origin" to "http://cinema.example"), movieNight.headers)

        // Browsing serves the loaded catalog, whole for "all" and for a category alike.
        assertSame(catalog, repository.liveCatalogForBrowsing(m3u))
        assertSame(catalog, repository.liveCatalogCategory(m3u, ALL_CATEGORY_ID))
        assertSame(catalog, repository.liveCatalogCategory(m3u, "sports"))
        // There is one request in all: the browsing and category calls reused the catalog loaded
        // above.
        assertEquals(1, playlistRequests())
    }

    @Test
    fun demoLibraryServesLiveMoviesSeriesAndGuide() = runBlocking {
        val repository = repository(diskCache)
        val live = repository.liveCatalog(demo)
        val movies = repository.movieCatalog(demo)
        val series = repository.seriesCatalog(demo)
        val details = repository.seriesDetails(demo, series.items.single())
        // channelLimit 1 gives a single row of programmes, while totalChannels still counts both
        // demo channels.
        val grid = repository.liveEpgGrid(demo, live.items, channelLimit = 1)

        assertEquals(listOf("Open Cinema Live", "Playback Test Channel"), live.items.map { it.title })
        assertEquals(listOf("Big Buck Bunny", "Tears of Steel"), movies.items.map { it.title })
        assertEquals("Playback Lab", series.items.single().title)
        assertTrue((live.items + movies.items).all { it.sourceConnectionId == demo.id })
        assertEquals(listOf(1, 2), details.seasons.single().episodes.map { it.episodeNumber })
        assertEquals("Open Cinema Now", live.items.first().epg?.now?.title)
        assertEquals(2, grid.totalChannels)
        assertEquals("Open Cinema Live Now", grid.rows.single().programs.first().title)
        // The demo library is never written to the disk cache.
        assertNull(diskCache.read(demo, allowExpired = true))
    }

    @Test
    fun diskCacheServesFreshCopyThenStaleCopyWhileRefreshing() = runBlocking {
        val loaded = repository(diskCache).liveCatalog(m3u)

        // A new repository (as after a restart) reads the disk copy instead of the playlist.
        assertEquals(loaded, repository(diskCache).liveCatalog(m3u))
        // Still one request, so the second repository was served from disk.
        assertEquals(1, playlistRequests())

        // Six hours later the copy has expired: it is still served at once and refreshed behind.
        nowMs += CatalogDiskCache.DEFAULT_MAX_AGE_MS
        val repository = repository(diskCache)
        assertEquals(loaded, repository.liveCatalog(m3u))
        val deadline = System.currentTimeMillis() + 5_000
        // The refresh runs in the background, so the test polls every 20 ms for up to five seconds
        // until a read without allowExpired finds a fresh copy.
        while (diskCache.read(m3u) == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(2, playlistRequests())
        assertEquals(loaded, diskCache.read(m3u))

        // Invalidating the connection drops its disk copy too.
        repository.invalidate(m3u.id)
        assertNull(diskCache.read(m3u, allowExpired = true))

        // A copy belongs to the connection's address and credentials, not its name: an edited connection drops it.
        diskCache.write(m3u, loaded)
        assertEquals(loaded, diskCache.read(m3u.copy(name = "Renamed")))
        // Reading with allowExpired true shows the copy is refused for the changed url, not merely
        // stale.
        assertNull(diskCache.read(m3u.copy(url = server.url("provider/other.m3u")), allowExpired = true))
    }

    @Test
    fun unreachablePlaylistGivesErrorMessage() = runBlocking {
        val repository = repository()
        val missing = m3u.copy(id = "missing", url = server.url("provider/none.m3u"))
        // The message carries the HTTP status and the server's reason text for the missing path.
        assertEquals("Playlist request failed with HTTP 404: Not found: /provider/none.m3u", errorOf { repository.liveCatalog(missing) })

        // Binding port 0 takes a free port and use closes it at once, so nothing listens there and
        // the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val unreachable = m3u.copy(id = "down", url = "http://127.0.0.1:$closedPort/list.m3u")
        // Only non-blank is checked, since the wording of a refused connection comes from the
        // platform.
        assertTrue(errorOf { repository.liveCatalog(unreachable) }.isNotBlank())
        // validateConnection reports the same failure as a Result instead of throwing.
        assertTrue(repository.validateConnection(unreachable).exceptionOrNull()?.message?.isNotBlank() == true)
    }

    @Test
    fun releaseFromMemoryKeepsOtherConnectionsAndKeptCatalogs() = runBlocking {
        val repository = repository()
        repository.liveCatalog(m3u)
        // The empty lambda ignores the results; the call is here to build the demo search indexes
        // counted below.
        repository.search(demo, "playback", false) {}
        // Five channels, two demo channels, two movies and one series; the demo search indexes hold
        // the five demo items again.
        assertEquals(RepositoryMemoryCounts(4, 10, 5, 0), repository.memoryRetentionCounts())

        repository.releaseSearchIndexesForPlayback()
        // Only the search index count drops, from 5 to 0, and the catalogs stay.
        assertEquals(RepositoryMemoryCounts(4, 10, 0, 0), repository.memoryRetentionCounts())

        repository.releaseCatalogsFromMemory(demo.id, keepLive = true)
        assertNotNull(repository.peekLiveCatalog(demo))
        assertNull(repository.peekMovieCatalog(demo))
        assertNull(repository.peekSeriesCatalog(demo))
        // Only the m3u and demo live catalogs remain, holding 5 + 2 = 7 items.
        assertEquals(RepositoryMemoryCounts(2, 7, 0, 0), repository.memoryRetentionCounts())

        // Without keepLive the m3u live catalog goes too, while the demo live catalog, released
        // separately, is untouched.
        repository.releaseCatalogsFromMemory(m3u.id)
        assertNull(repository.peekLiveCatalog(m3u))
        assertNotNull(repository.peekLiveCatalog(demo))
    }

    /**
     * Returns the thrown exception's message, or an empty string when it has none.
     */
    private suspend fun errorOf(block: suspend () -> Unit): String {
        try {
            block()
        } catch (error: Exception) {
            return error.message.orEmpty()
        }
        // fail is a Java void method, so Kotlin can't tell it never returns; error() ends the
        // function with Nothing to satisfy the String return type.
        fail("expected a failure")
        error("unreachable")
    }
}
