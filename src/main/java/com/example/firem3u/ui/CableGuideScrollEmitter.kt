/*
 * Turns each (first visible index, scroll offset) pair it collects into a pending NavigationState
 * for "epg-grid". It adds the source and group ids fixed at construction, plus the focused key and
 * window start read when the pair arrives, and it replaces any earlier pending value.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.example.firem3u.model.NavigationState
import kotlinx.coroutines.flow.FlowCollector

internal class CableGuideScrollEmitter(
    private val sourceConnectionId: String?,
    private val selectedGroupId: String?,
    private val focusedChannelKeyState: MutableState<String?>,
    private val windowStartMsState: MutableLongState,
    private val pendingNavigationState: MutableState<NavigationState?>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (firstVisible, scrollOffset) = value
        // With no source connection id, nothing is written and the earlier pending value stays.
        val sourceId = sourceConnectionId ?: return
        pendingNavigationState.value = NavigationState(
            sourceConnectionId = sourceId,
            destination = "epg-grid",
            groupId = selectedGroupId,
            itemKey = focusedChannelKeyState.value,
            listIndex = firstVisible,
            listOffset = scrollOffset,
            epgWindowStartMs = windowStartMsState.longValue,
        )
    }
}
