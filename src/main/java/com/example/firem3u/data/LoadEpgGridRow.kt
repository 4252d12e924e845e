/*
 * Builds one EPG grid row for a playback item, with program requests throttled by a semaphore
 * shared between callers.
 */
package com.example.firem3u.data

import com.example.firem3u.model.EpgGridRow
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun AppRepository.loadEpgGridRow(
    item: PlaybackItem,
    parallelRequests: Semaphore,
    connection: IptvConnection,
): EpgGridRow {
    // Only ids shaped like "live:42" yield a stream id (42). Any other id gives an empty program
    // list without taking a permit.
    val programs = item.id.removePrefix("live:").toIntOrNull()?.let { streamId ->
        parallelRequests.withPermit {
            // A failed request becomes an empty program list instead of an exception.
            runCatching { xtreamApi.loadEpgPrograms(connection, streamId) }.getOrDefault(emptyList())
        }
    }.orEmpty()
    return EpgGridRow(item, programs)
}
