/*
 * Applies a group pick: closes the category rail, clears the focus request to no channel at
 * program index 0, then forwards the group's category.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.firem3u.model.Category

internal class CableGuideGroupSelectAction(
    private val onSelectGroup: (Category) -> Unit,
    private val categoryRailOpenState: MutableState<Boolean>,
    private val focusRequestChannelKeyState: MutableState<String?>,
    private val focusRequestProgramIndexState: MutableIntState,
    private val focusRequestVersionState: MutableIntState,
) : (CableGuideGroup) -> Unit {
    override fun invoke(group: CableGuideGroup) {
        categoryRailOpenState.value = false
        focusRequestChannelKeyState.value = null
        focusRequestProgramIndexState.intValue = 0
        // Incrementing the version changes the state even when key and index repeat, e.g. 3 to 4;
        // the callback runs last.
        focusRequestVersionState.intValue += 1
        onSelectGroup(group.category)
    }
}
