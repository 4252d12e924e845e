/*
 * Opens the category rail by setting its state; this action never sets it to false.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

internal class CableGuideOpenCategoryRailAction(
    private val categoryRailOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        categoryRailOpen.value = true
    }
}
