/*
 * Sets the shared firstCategoryPositioned flag to true each time it runs; nothing here resets it.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

private class MarkFirstCategoryPositioned(
    private val firstCategoryPositioned: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        firstCategoryPositioned.value = true
    }
}
