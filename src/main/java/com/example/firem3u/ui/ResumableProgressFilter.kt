package com.example.firem3u.ui

import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.WatchProgress

internal class ResumableProgressFilter(
    private val connection: IptvConnection,
) : (WatchProgress) -> Boolean {

    override fun invoke(it: WatchProgress): Boolean {
        // Keeps unfinished, non-live entries of this connection with at least 10,000 ms watched. A
        // position of 9,999 ms is dropped.
        return it.item.sourceConnectionId == connection.id &&
            !it.item.isLive &&
            !it.completed &&
            it.positionMs >= 10_000L
    }
}
