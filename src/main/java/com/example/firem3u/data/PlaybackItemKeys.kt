package com.example.firem3u.data

import com.example.firem3u.model.PlaybackItem

/** Connection-scoped key when the item has a source connection, otherwise id and URL. */
internal fun PlaybackItem.favoriteKey(): String =
    sourceConnectionId?.takeIf { it.isNotBlank() }?.let { "$it\n$id" } ?: "$id\n$url"

@JvmName("favoriteKeyOf")
internal fun favoriteKey(item: PlaybackItem): String = item.favoriteKey()

/** Resume positions are keyed like favorites, so a connection's entries share its "id\n" prefix. */
internal fun PlaybackItem.resumeKey(): String = favoriteKey()

@JvmName("resumeKeyOf")
internal fun resumeKey(item: PlaybackItem): String = item.resumeKey()

private val PLAYABLE_URL_SCHEMES = setOf("http", "https", "rtmp", "rtmps", "rtsp", "rtp", "udp", "file", "content")

/** A URL the player can open; blank or still-encrypted URLs are not. */
internal fun PlaybackItem.isPlayableUrl(): Boolean =
    url.trim().substringBefore(':', "").lowercase() in PLAYABLE_URL_SCHEMES

/** Playback counts as complete from 95 % of a known duration on. */
internal fun isPlaybackComplete(positionMs: Long, durationMs: Long): Boolean =
    durationMs > 0L && positionMs * 100L >= durationMs * 95L
