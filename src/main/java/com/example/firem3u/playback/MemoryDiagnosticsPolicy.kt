package com.example.firem3u.playback

/**
 * Allows memory retention diagnostics only when the runtime reports a bounded heap and
 * enough headroom remains.
 */
internal const val MEMORY_DIAGNOSTICS_MIN_HEADROOM_BYTES = 4L * 1_024L * 1_024L

internal fun shouldCollectMemoryRetentionCounts(
    maxHeapBytes: Long,
    usedHeapBytes: Long
): Boolean {
    // Rejects a non-positive max, negative usage, or usage above max before subtracting.
    if (maxHeapBytes <= 0L || usedHeapBytes < 0L || usedHeapBytes > maxHeapBytes) return false
    // Example: max 64 MiB with 61 MiB used leaves 3 MiB, so this returns false.
    return maxHeapBytes - usedHeapBytes >= MEMORY_DIAGNOSTICS_MIN_HEADROOM_BYTES
}
