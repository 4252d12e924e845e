/*
 * Accepts progress that is unfinished and positioned at 10,000 ms or more.
 */
package com.example.firem3u.data

import com.example.firem3u.model.WatchProgress

private object LargeSeriesInProgressFilter : (WatchProgress) -> Boolean {
    override fun invoke(item: WatchProgress) = !item.completed && item.positionMs >= 10_000L
}
