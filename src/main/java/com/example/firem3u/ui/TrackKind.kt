package com.example.firem3u.ui

/**
 * Internal, so CatalogLanguageConfig can use it.
 */
internal enum class TrackKind {
    AUDIO,
    SUBTITLE,
}
