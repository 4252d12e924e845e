/*
 * Defines a custom session command that asks the playback service to play a stream, with its
 * arguments packed into a Bundle. Senders pair playStreamCommand with playStreamArgs; receivers
 * check isPlayStream and read fields with the stream accessors, which share the private keys, so
 * both sides must change together.
 */
package com.example.firem3u.playback

import android.os.Bundle
import androidx.media3.session.SessionCommand

/**
 * Custom command contract for remote clients that need to ask the playback service to load media.
 *
 * Arguments are serialized as plain platform `Bundle` values.
 */
object PlaybackCommands {
    private const val ACTION_PLAY_STREAM = "com.example.firem3u.action.PLAY_STREAM"
    private const val KEY_URL = "url"
    private const val KEY_TITLE = "title"
    private const val KEY_IS_LIVE = "is_live"
    private const val KEY_START_POSITION_MS = "start_position_ms"
    private const val KEY_HEADER_NAMES = "header_names"
    private const val KEY_HEADER_VALUES = "header_values"

    fun playStreamCommand(): SessionCommand = SessionCommand(ACTION_PLAY_STREAM, Bundle.EMPTY)

    fun playStreamArgs(
        url: String,
        title: String,
        headers: Map<String, String>,
        isLive: Boolean,
        startPositionMs: Long = 0L
    ): Bundle {
        // Both header lists come from this one snapshot of entries, so each index pairs a name
        // with its value for streamHeaders.
        val orderedHeaders = headers.entries.toList()
        return Bundle().apply {
            putString(KEY_URL, url)
            putString(KEY_TITLE, title)
            putBoolean(KEY_IS_LIVE, isLive)
            // Negative positions are stored as 0; the reader clamps again for Bundles built
            // elsewhere.
            putLong(KEY_START_POSITION_MS, startPositionMs.coerceAtLeast(0L))
            putStringArrayList(KEY_HEADER_NAMES, ArrayList(orderedHeaders.map { it.key }))
            putStringArrayList(KEY_HEADER_VALUES, ArrayList(orderedHeaders.map { it.value }))
        }
    }

    fun isPlayStream(command: SessionCommand): Boolean =
        command.customAction == ACTION_PLAY_STREAM

    fun streamUrl(args: Bundle): String? = args.getString(KEY_URL)
    fun streamTitle(args: Bundle): String = args.getString(KEY_TITLE).orEmpty()
    fun streamIsLive(args: Bundle): Boolean = args.getBoolean(KEY_IS_LIVE, false)
    fun streamStartPositionMs(args: Bundle): Long =
        args.getLong(KEY_START_POSITION_MS, 0L).coerceAtLeast(0L)

    fun streamHeaders(args: Bundle): Map<String, String> {
        val names = args.getStringArrayList(KEY_HEADER_NAMES).orEmpty()
        val values = args.getStringArrayList(KEY_HEADER_VALUES).orEmpty()
        // zip stops at the shorter list, so unmatched names or values are dropped; a missing list
        // yields an empty map, and a repeated name keeps its last value.
        return names.zip(values).toMap()
    }
}
