/*
 * Builds one EPG grid row per capped item by starting every load concurrently in the receiver
 * scope, then awaiting each in turn so the rows keep the input order.
 */
package com.example.firem3u.data

import com.example.firem3u.model.EpgGridRow
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.liveEpgGridRows(
    cappedItems: List<PlaybackItem>,
    parallelRequests: Semaphore,
    repository: AppRepository,
    connection: IptvConnection
): List<EpgGridRow> = cappedItems.map { item ->
    async {
        // The shared semaphore is passed on as is, so how far the loads overlap depends on how
        // loadEpgGridRow uses it.
        repository.loadEpgGridRow(item, parallelRequests, connection)
    }
}.map { it.await() }
