/*
 * A search-state callback that accepts every state and does nothing with it.
 */
package com.example.firem3u.data

import com.example.firem3u.model.SearchState

private class SearchStateNoOp : (SearchState) -> Unit {
    override fun invoke(p1: SearchState) = Unit
}
