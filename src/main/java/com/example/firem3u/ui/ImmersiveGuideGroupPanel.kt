/*
 * Draws the immersive guide's group column: a label showing the group count, then a lazy list that
 * scrolls with the caller's groupListState. GroupKeyFunction, GroupContentTypeFunction and
 * GroupItemContent are each built from the same groups list, so each index points to the same
 * group for its key, its content type and its body. The body also gets the rows, group focus,
 * active column, selected group and favorite keys.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import com.example.firem3u.model.Category
import com.example.firem3u.model.EpgGridRow

/** Container de grupos do guia imersivo. */
internal class ImmersiveGuideGroupPanel(
    private val groups: List<Category>,
    private val groupListState: LazyListState,
    private val rows: List<EpgGridRow>,
    private val groupFocus: FocusRequester,
    private val groupFocusAttached: MutableState<Boolean>,
    private val activeColumn: MutableState<ImmersiveGuideColumn>,
    private val selectedGroupId: MutableState<String>,
    private val favoriteKeys: Set<String>,
) {

    /**
     * As a ColumnScope extension it must be called inside a Column, which places the label above
     * the list.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        GuideColumnLabel("Groups", groups.size)
        // fillMaxSize takes the height left in the Column below the label, with 12dp padding after
        // the last group and 6dp between groups.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = groupListState,
            contentPadding = PaddingValues(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The count equals groups.size, so every index reaches a group. Each key must be
            // unique, because a lazy list rejects duplicate keys.
            items(
                count = groups.size,
                key = GroupKeyFunction(groups),
                contentType = GroupContentTypeFunction(groups),
                itemContent = GroupItemContent(
                    groups,
                    rows,
                    groupFocus,
                    groupFocusAttached,
                    activeColumn,
                    selectedGroupId,
                    favoriteKeys,
                )
            )
        }
    }
}
