/*
 * Supplies a grid item key that ignores the index and uses the item's favorite key.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.PlaybackItem

private val DensePlaybackCatalogKey: (Int, PlaybackItem) -> Any = { _, item -> favoriteKey(item) }
