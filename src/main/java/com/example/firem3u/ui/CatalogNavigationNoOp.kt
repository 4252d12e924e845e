/*
 * Handler that accepts a navigation state and does nothing with it.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.NavigationState

internal object CatalogNavigationNoOp : (NavigationState) -> Unit {
    override fun invoke(state: NavigationState) = Unit
}
