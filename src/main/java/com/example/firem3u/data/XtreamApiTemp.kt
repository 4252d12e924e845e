package com.example.firem3u.data

import com.example.firem3u.model.Category
import com.example.firem3u.model.EpgNowNext
import com.example.firem3u.model.EpgProgram
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SeriesDetails
import com.example.firem3u.model.SeriesItem

/**
 * TEMPORARY: only the signatures AppRepository calls, until the real XtreamApi (data/XtreamApi.kt)
 * lands. Every call fails.
 */
class XtreamApi {
    suspend fun loadLiveCategories(connection: IptvConnection): List<Category> = unavailable()
    suspend fun loadLiveStreams(connection: IptvConnection, categoryId: String): List<PlaybackItem> = unavailable()
    suspend fun loadLiveStreams(connection: IptvConnection, recoverCategories: Boolean): List<PlaybackItem> = unavailable()
    suspend fun loadVodCategories(connection: IptvConnection): List<Category> = unavailable()
    suspend fun loadVodStreams(
        connection: IptvConnection,
        categoryId: String? = null,
        recoverCategories: Boolean = true,
    ): List<PlaybackItem> = unavailable()
    suspend fun loadSeriesCategories(connection: IptvConnection): List<Category> = unavailable()
    suspend fun loadSeriesStreams(
        connection: IptvConnection,
        categoryId: String? = null,
        fetchDetails: Boolean = true,
    ): List<SeriesItem> = unavailable()
    suspend fun loadSeriesDetails(connection: IptvConnection, series: SeriesItem): SeriesDetails = unavailable()
    suspend fun loadLiveSchedule(connection: IptvConnection, streamId: Int): EpgNowNext? = unavailable()
    suspend fun loadEpgPrograms(connection: IptvConnection, streamId: Int): List<EpgProgram> = unavailable()
    suspend fun validate(connection: IptvConnection): Unit = unavailable()

    private fun unavailable(): Nothing = error("Xtream API not available yet")
}
