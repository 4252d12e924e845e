/*
 * Passes progress that is not completed and has reached at least 10,000 ms.
 */
package com.example.firem3u.data

import com.example.firem3u.model.WatchProgress

private object LargePlaybackInProgressFilter : (WatchProgress) -> Boolean {
    override fun invoke(item: WatchProgress) = !item.completed && item.positionMs >= 10_000L
}
