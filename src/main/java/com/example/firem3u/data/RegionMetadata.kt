/*
 * Region details for an item, where every field defaults to null or false.
 */
package com.example.firem3u.data

internal data class RegionMetadata(
    val originRegion: String? = null,
    val restrictionRegion: String? = null,
    val isRegionRestricted: Boolean = false,
)
