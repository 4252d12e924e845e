/*
 * Focus-change callback that, whenever this element or a child holds focus, launches a coroutine
 * in the given scope that scrolls the requester's row into view.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.focus.FocusState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
class BringIntoViewOnFocus(
    private val scope: CoroutineScope,
    private val rowIntoView: BringIntoViewRequester,
) : Function1<FocusState, Unit> {
    override fun invoke(focusState: FocusState) {
        if (focusState.hasFocus) {
            // bringIntoView suspends, so it runs in a launched coroutine rather than inside the
            // synchronous focus callback.
            scope.launch {
                rowIntoView.bringIntoView()
            }
        }
    }
}
