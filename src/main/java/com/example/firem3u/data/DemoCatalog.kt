/*
 * Supplies fixed in-memory catalogs of live channels, movies and one series, all pointing at two
 * HLS test streams, plus a synthetic program guide. Live items and the EPG grid both get schedules
 * from demoPrograms, which builds four back-to-back one-hour blocks starting at the top of the
 * hour containing nowMs. Passing nowMs gives a repeatable schedule; otherwise the system clock is
 * used. Series details are built from whatever SeriesItem is passed in, tagging each episode with
 * that series' id.
 */
package com.example.firem3u.data

import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.Category
import com.example.firem3u.model.EpgGridRow
import com.example.firem3u.model.EpgGridState
import com.example.firem3u.model.EpgNowNext
import com.example.firem3u.model.EpgProgram
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SeriesCatalogState
import com.example.firem3u.model.SeriesDetails
import com.example.firem3u.model.SeriesItem
import com.example.firem3u.model.SeriesSeason

object DemoCatalog {
    /**
     * These two URLs are reused across live, movie and episode entries, so each stream appears in
     * more than one catalog.
     */
    private const val BIG_BUCK_BUNNY_HLS = "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8"
    private const val TEARS_OF_STEEL_HLS = "https://test-streams.mux.dev/tos_ismc/main.m3u8"

    /**
     * Each category list starts with an "all" entry that no item uses as its categoryId; items
     * refer only to the other ids.
     */
    private val liveCategories = listOf(
        Category("all", "All"),
        Category("demo-live", "Demo Live"),
        Category("playback-tests", "Playback Tests"),
    )

    private val movieCategories = listOf(
        Category("all", "All"),
        Category("open-films", "Open Films"),
        Category("playback-tests", "Playback Tests"),
    )

    private val seriesCategories = listOf(
        Category("all", "All"),
        Category("demo-series", "Demo Series"),
    )

    /**
     * The only series returned by seriesCatalog; its categoryId matches the "demo-series" entry in
     * seriesCategories.
     */
    private val demoSeries = SeriesItem(
        id = "demo:series:playback-lab",
        title = "Playback Lab",
        categoryId = "demo-series",
        categoryName = "Demo Series",
    )

    /**
     * Both channels take their guide from the same nowMs, so their schedules share identical hour
     * boundaries.
     */
    fun liveCatalog(nowMs: Long = System.currentTimeMillis()): CatalogState = CatalogState(
        categories = liveCategories,
        items = listOf(
            PlaybackItem(
                id = "demo:live:open-cinema",
                title = "Open Cinema Live",
                url = BIG_BUCK_BUNNY_HLS,
                categoryId = "demo-live",
                categoryName = "Demo Live",
                isLive = true,
                epg = demoEpg("Open Cinema", nowMs),
            ),
            PlaybackItem(
                id = "demo:live:playback-test",
                title = "Playback Test Channel",
                url = TEARS_OF_STEEL_HLS,
                categoryId = "playback-tests",
                categoryName = "Playback Tests",
                isLive = true,
                epg = demoEpg("Playback Lab", nowMs),
            ),
        ),
    )

    /**
     * Live items are capped at channelLimit, and a negative limit counts as 0. totalChannels
     * counts every live item before the cap, so with 2 live items and a limit of 1 the result has
     * one row and totalChannels 2.
     */
    fun liveEpgGrid(
        items: List<PlaybackItem>,
        channelLimit: Int,
        nowMs: Long = System.currentTimeMillis(),
    ): EpgGridState {
        // Programs are rebuilt here rather than taken from channel.epg, so the grid follows this
        // call's nowMs. Stripping " Channel" turns "Playback Test Channel" into "Playback Test",
        // giving titles such as "Playback Test Now".
        val rows = items
            .filter(PlaybackItem::isLive)
            .take(channelLimit.coerceAtLeast(0))
            .map { channel ->
                EpgGridRow(
                    channel = channel,
                    programs = demoPrograms(channel.title.removeSuffix(" Channel"), nowMs),
                )
            }

        return EpgGridState(
            rows = rows,
            totalChannels = items.count(PlaybackItem::isLive),
            channelLimit = channelLimit.coerceAtLeast(0),
        )
    }

    /**
     * Movies are not live and carry no epg, so liveEpgGrid's filter drops them.
     */
    fun movieCatalog(): CatalogState = CatalogState(
        categories = movieCategories,
            items = listOf(
                PlaybackItem(
                    id = "demo:movie:big-buck-bunny",
                    title = "Big Buck Bunny",
                    url = BIG_BUCK_BUNNY_HLS,
                    categoryId = "open-films",
                categoryName = "Open Films",
                isLive = false,
            ),
            PlaybackItem(
                id = "demo:movie:tears-of-steel",
                title = "Tears of Steel",
                url = TEARS_OF_STEEL_HLS,
                categoryId = "playback-tests",
                categoryName = "Playback Tests",
                isLive = false,
            ),
        ),
    )

    fun seriesCatalog(): SeriesCatalogState = SeriesCatalogState(seriesCategories, listOf(demoSeries))

    /**
     * Episode ids stay the same whatever series is passed in; only seriesId follows series.id.
     * Each episode reuses the season's id and name as its category.
     */
    fun seriesDetails(series: SeriesItem): SeriesDetails = SeriesDetails(
        series = series,
        seasons = listOf(
            SeriesSeason(
                id = "1",
                name = "Season 1",
                episodes = listOf(
                    PlaybackItem(
                        id = "demo:series:playback-lab:s1e1",
                        title = "Episode 1 - Adaptive HLS",
                        url = BIG_BUCK_BUNNY_HLS,
                        categoryId = "1",
                        categoryName = "Season 1",
                        seriesId = series.id,
                        seasonNumber = 1,
                        episodeNumber = 1,
                        isLive = false,
                    ),
                    PlaybackItem(
                        id = "demo:series:playback-lab:s1e2",
                        title = "Episode 2 - Captions Sample",
                        url = TEARS_OF_STEEL_HLS,
                        categoryId = "1",
                        categoryName = "Season 1",
                        seriesId = series.id,
                        seasonNumber = 1,
                        episodeNumber = 2,
                        isLive = false,
                    ),
                ),
            ),
        ),
    )

    /**
     * Because demoPrograms starts at the hour containing nowMs, "now" is the block covering the
     * current time and "next" is the following hour.
     */
    private fun demoEpg(prefix: String, nowMs: Long): EpgNowNext {
        val programs = demoPrograms(prefix, nowMs)
        return EpgNowNext(
            now = programs.firstOrNull(),
            next = programs.getOrNull(1),
            programs = programs,
        )
    }

    private fun demoPrograms(prefix: String, nowMs: Long): List<EpgProgram> {
        val hourMs = 60 * 60 * 1000L
        // Rounds nowMs down to a whole hour. For example, nowMs = 7,265,000 gives 7,265,000 %
        // 3,600,000 = 65,000, so start = 7,200,000 and the four blocks cover 7,200,000 to
        // 21,600,000.
        val start = nowMs - (nowMs % hourMs)
        return listOf(
            EpgProgram("$prefix Now", start, start + hourMs, "Legal demo stream for playback testing"),
            EpgProgram("$prefix Next", start + hourMs, start + hourMs * 2L, "Upcoming demo guide block"),
            EpgProgram("$prefix Later", start + hourMs * 2L, start + hourMs * 3L, "Later demo guide block"),
            EpgProgram("$prefix Tonight", start + hourMs * 3L, start + hourMs * 4L, "Tonight demo guide block"),
        )
    }
}
