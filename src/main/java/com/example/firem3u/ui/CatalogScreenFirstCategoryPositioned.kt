/*
 * Callback that sets firstCategoryPositioned to true; repeat calls keep it true.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

internal class CatalogScreenFirstCategoryPositioned(
    private val firstCategoryPositioned: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        firstCategoryPositioned.value = true
    }
}
