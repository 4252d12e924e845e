/*
 * When invoked, this action moves guide focus to the given row's channel and selects the program
 * in that row that is airing at the time held in nowMs.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.firem3u.data.personalizationKey
import com.example.firem3u.model.EpgGridRow
import com.example.firem3u.model.EpgProgram

internal class CableGuideFocusAiringProgramAction(
    private val row: EpgGridRow,
    private val focusedChannelKey: MutableState<String?>,
    private val nowMs: MutableLongState,
    private val focusedProgram: MutableState<EpgProgram?>,
) : () -> Unit {
    override fun invoke() {
        focusedChannelKey.value = row.channel.personalizationKey()
        // This is set to null when no program in the row is airing at that time.
        focusedProgram.value =
            row.programs.firstOrNull { cableGuideIsAiring(it, nowMs.longValue) }
    }
}
