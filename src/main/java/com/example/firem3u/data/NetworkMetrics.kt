package com.example.firem3u.data

import java.util.concurrent.ConcurrentLinkedDeque

/**
 * Process-local buffer of recent network-call metrics, newest first.
 */
object NetworkMetrics {
    private const val MAX_ENTRIES = 100
    private val entries = ConcurrentLinkedDeque<NetworkCallMetric>()

    /** Called after every recorded metric. */
    @Volatile
    var onMetric: (NetworkCallMetric) -> Unit = {}

    fun snapshot(): List<NetworkCallMetric> = entries.toList()

    fun clear() { entries.clear() }

    internal fun record(metric: NetworkCallMetric) {
        entries.addFirst(metric)
        // Drops the oldest entries from the tail; concurrent calls can briefly exceed the cap.
        while (entries.size > MAX_ENTRIES) entries.pollLast()
        // Runs on the recording thread after trimming.
        onMetric(metric)
    }
}
