/*
 * Pairs a screen with its label, icon, test tag and connection requirement.
 */
package com.example.firem3u.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class NavigationEntry(
    val screen: Screen,
    val label: String,
    val icon: ImageVector,
    val requiresConnection: Boolean = false,
    val testTag: String,
)
