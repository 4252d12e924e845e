/*
 * Checks XtreamApi against a local HttpServer on a free loopback port, where XtreamPlayerApi
 * answers the player API and the live, movie and series stream paths from a JSON data file.
 * Accounts are built per username, and the stub answers differently for some of them, such as
 * "lazy" and "partial". Each test runs the suspend API calls under runBlocking, and the server is
 * stopped after each test.
 */
package com.example.firem3u.data

import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import stubs.XtreamPlayerApi

class XtreamApiTest {
    /**
     * Port 0 lets the system pick a free port, which account reads back through server.address
     * when it builds URLs.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        val handler = XtreamPlayerApi(File("stubs/data/xtream.json"))
        listOf("/player_api.php", "/live/", "/movie/", "/series/").forEach { createContext(it, handler) }
        start()
    }
    private val api = XtreamApi()

    private fun account(user: String, password: String) = IptvConnection(
        "x-$user", "Provider", ConnectionType.XTREAM,
        url = "http://127.0.0.1:${server.address.port}/", username = user, password = password,
    )

    /**
     * The password contains a space, so the tests can see it percent-encoded in stream URLs.
     */
    private val alice = account("alice", "s3cret pass")

    @After
    fun stop() = server.stop(0)

    @Test
    fun validateAcceptsTheAccountAndRejectsAWrongPassword() = runBlocking {
        // A valid account returns normally; a wrong password must throw IllegalStateException, and
        // any other outcome fails the test.
        api.validate(alice)
        try {
            api.validate(account("alice", "wrong"))
            fail("a wrong password was accepted")
        } catch (expected: IllegalStateException) {
        }
    }

    @Test
    fun catalogsOfEachKind() = runBlocking {
        assertEquals(listOf("News", "Sports"), api.loadLiveCategories(alice).map { it.name })
        val channels = api.loadLiveStreams(alice)
        // Stream ids carry a prefix for their kind, such as live: here and movie:, series: and
        // episode: below.
        assertEquals(listOf("live:101", "live:102"), channels.map { it.id })
        assertEquals("BR", channels[0].originRegion)
        assertTrue(channels[1].isRegionRestricted)

        assertEquals(listOf("10", "11"), api.loadVodCategories(alice).map { it.id })
        val movies = api.loadVodStreams(alice, "10")
        // Each movie URL ends in its own container extension, and the path holds the username and
        // the encoded password.
        assertEquals(listOf("mkv", "mp4"), movies.map { it.url.substringAfterLast('.') })
        assertTrue(movies[0].url.contains("/movie/alice/s3cret%20pass/201."))
        assertEquals(listOf(2019, 2021), movies.map { it.releaseYear })
        assertEquals(listOf("Drama", "Adventure"), movies[0].genres)
        // The duration is in milliseconds: 6,720,000 ms is 112 minutes.
        assertEquals(6_720_000L, movies[0].durationMs)
        assertEquals(listOf("en", "pt"), api.loadVodStreams(alice, "11").single().audioLanguages)

        assertEquals("Series Drama", api.loadSeriesCategories(alice).single().name)
        val series = api.loadSeriesStreams(alice).single()
        assertEquals(listOf("Drama", "Mystery"), series.genres)
        // With fetchDetails false, no detail is filled in, so plot stays null where the default
        // call supplies genres.
        assertNull(api.loadSeriesStreams(alice, fetchDetails = false).single().plot)
    }

    @Test
    fun seriesDetailsListSeasonsAndEpisodesInOrder() = runBlocking {
        val details = api.loadSeriesDetails(alice, api.loadSeriesStreams(alice).single())
        assertEquals(listOf("Season 1", "Season 2"), details.seasons.map { it.name })
        val pilot = details.seasons[0].episodes.first()
        // Episodes keep the provider's order within a season, and each one points back to its
        // series through seriesId.
        assertEquals(listOf("episode:9011", "episode:9012"), details.seasons[0].episodes.map { it.id })
        assertTrue(pilot.url.endsWith("/series/alice/s3cret%20pass/9011.mp4"))
        assertEquals("series:301", pilot.seriesId)
    }

    @Test
    fun nowNextAndGuideRowDecodeBase64Titles() = runBlocking {
        // Both the now/next pair and the six-entry guide row for stream 101 come back as decoded
        // text, including non-ASCII characters.
        val schedule = api.loadLiveSchedule(alice, 101)!!
        assertEquals("Morning News", schedule.now?.title)
        assertEquals("Headlines and traffic", schedule.now?.description)
        assertEquals("Weather Watch", schedule.next?.title)
        val row = api.loadEpgPrograms(alice, 101)
        assertEquals("Early Edition", row.first().title)
        assertEquals("Economia e negócios", row[3].description)
        assertEquals(6, row.size)
    }

    @Test
    fun datesWithAnOffsetAndNoTimestampsAreRead() = runBlocking {
        val now = api.loadLiveSchedule(alice, 102)!!.now!!
        assertEquals("Futebol Ao Vivo", now.title)
        // The programme lasts 120 minutes and began about 45 minutes before the call, within one
        // minute either way, so times are read from dated strings with an offset.
        assertEquals(120 * 60_000L, now.endTimeMs!! - now.startTimeMs!!)
        assertTrue(now.startTimeMs!! in System.currentTimeMillis() - 46 * 60_000L..System.currentTimeMillis() - 44 * 60_000L)
    }

    @Test
    fun providerThatIgnoresTheCategoryFilterKeepsItsOwnCategories() = runBlocking {
        // The "lazy" account returns movies from every category even when asked for category 11;
        // each keeps its own category id rather than being relabelled as 11.
        val movies = api.loadVodStreams(account("lazy", "lazy"), "11")
        assertEquals(listOf("10", "10", "11"), movies.map { it.categoryId })
    }

    @Test
    fun categoriesLeftOutOfTheWholeListAreFetched() = runBlocking {
        val partial = account("partial", "partial")
        // The "partial" account's full list leaves out movie 203; with category recovery on, the
        // missing category is fetched and its movie is appended at the end.
        assertEquals(listOf("movie:201", "movie:202"), api.loadVodStreams(partial, recoverCategories = false).map { it.id })
        assertEquals(listOf("movie:201", "movie:202", "movie:203"), api.loadVodStreams(partial).map { it.id })
    }
}
