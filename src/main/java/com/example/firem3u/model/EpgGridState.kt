package com.example.firem3u.model

import kotlinx.serialization.Serializable

/**
 * Result of a bounded EPG grid fetch; [isTruncated] tells whether more channels exist than rows returned.
 */
@Serializable
data class EpgGridState(
    val rows: List<EpgGridRow> = emptyList(),
    val totalChannels: Int = 0,
    val channelLimit: Int = 0
) {
    /**
     * Compares with rows actually returned, not channelLimit; 120 channels, 50 rows means
     * truncated.
     */
    val isTruncated: Boolean get() = totalChannels > rows.size
}
