/*
 * Builds a click handler for one guide program: a current program tunes to the browsed row's
 * channel, and any other program is stored as the action program.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

import com.example.firem3u.model.EpgGridRow
import com.example.firem3u.model.EpgProgram
import com.example.firem3u.model.PlaybackItem

private class ImmersiveGuideProgramClickAction(
    private val current: Boolean,
    private val browsedRow: EpgGridRow,
    private val onTune: (PlaybackItem) -> Unit,
    private val program: EpgProgram,
    private val actionProgram: MutableState<EpgProgram?>
) : () -> Unit {
    override fun invoke() {
        if (current) onTune(browsedRow.channel) else actionProgram.value = program
    }
}
