/*
 * Maps catalog screen inputs onto buildPlaybackGroups, passing the visible items, the state's
 * provider categories, progress, favorite keys and collections straight through.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.SmartGroup
import com.example.firem3u.data.buildPlaybackGroups
import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.UserCollection
import com.example.firem3u.model.WatchProgress

/**
 * The live flag is true only when title exactly equals "Live TV", so any other casing or spelling
 * gives false.
 */
internal fun catalogPlaybackGroups(
    visibleCatalogItems: List<PlaybackItem>,
    state: CatalogState,
    progress: List<WatchProgress>,
    favoriteKeys: Set<String>,
    collections: List<UserCollection>,
    title: String,
): List<SmartGroup> = buildPlaybackGroups(
    items = visibleCatalogItems,
    providerCategories = state.categories,
    progress = progress,
    favoriteKeys = favoriteKeys,
    collections = collections,
    live = title == "Live TV",
)
