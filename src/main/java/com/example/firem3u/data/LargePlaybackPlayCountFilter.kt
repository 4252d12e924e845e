/*
 * Keeps only progress entries with a positive play count, so zero fails.
 */
package com.example.firem3u.data

import com.example.firem3u.model.WatchProgress

private object LargePlaybackPlayCountFilter : (WatchProgress) -> Boolean {
    override fun invoke(value: WatchProgress) = value.playCount > 0
}
