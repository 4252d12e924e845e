/*
 * Holds one catalog layout's column widths, body and row heights, gaps, visible row counts, and a
 * dense flag.
 */
package com.example.firem3u.ui

import androidx.compose.ui.unit.Dp

data class CatalogDensitySpec(
    val dense: Boolean,
    val groupWidth: Dp,
    val contentWidth: Dp,
    val inspectorWidth: Dp,
    val bodyHeight: Dp,
    val groupRowHeight: Dp,
    val contentRowHeight: Dp,
    val groupGap: Dp,
    val contentGap: Dp,
    val visibleGroups: Int,
    val visibleContentRows: Int,
)
