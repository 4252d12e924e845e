/*
 * Keeps only progress entries worth resuming for one connection: unfinished non-live items from
 * that connection, at least ten seconds in.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.WatchProgress

internal class ResumableProgressFilter(
    private val connection: IptvConnection,
) : (WatchProgress) -> Boolean {

    override fun invoke(progress: WatchProgress): Boolean {
        // A position of 9_999 ms is rejected and 10_000 ms is accepted.
        return progress.item.sourceConnectionId == connection.id &&
            !progress.item.isLive &&
            !progress.completed &&
            progress.positionMs >= 10_000L
    }
}
