/*
 * Builds the home screen's personalization from watch progress and history: progress is indexed
 * for lookup and history is trimmed to recent items.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.personalizationKey
import com.example.firem3u.data.selectRecentHomeItems
import com.example.firem3u.model.WatchHistoryItem
import com.example.firem3u.model.WatchProgress

internal fun homeScreenPersonalization(
    progress: List<WatchProgress>,
    history: List<WatchHistoryItem>,
    selectedConnectionId: String?,
): HomePersonalization = HomePersonalization(
    progress.associateBy { it.item.personalizationKey() },
    selectRecentHomeItems(history, selectedConnectionId),
)
