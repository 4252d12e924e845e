package com.example.firem3u.ui

import com.example.firem3u.data.favoriteKey
import com.example.firem3u.model.PlaybackItem

/** The data layer's favorite key, in the function form the ui files call. */
internal fun favoriteKey(item: PlaybackItem): String = item.favoriteKey()
