/*
 * Accepts unfinished progress entries positioned at 10,000 ms or later, so 9,999 ms is rejected.
 */
package com.example.firem3u.data

import com.example.firem3u.model.WatchProgress

private object InProgressSeriesIdFilter : (WatchProgress) -> Boolean {
    override fun invoke(entry: WatchProgress) = !entry.completed && entry.positionMs >= 10_000L
}
