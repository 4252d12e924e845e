/*
 * This callback takes a program and, when invoked, records the row's channel key and that program
 * as the focused pair. Both states are set together, even for a program that is not in
 * row.programs.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

import com.example.firem3u.data.personalizationKey
import com.example.firem3u.model.EpgGridRow
import com.example.firem3u.model.EpgProgram

internal class CableGuideFocusProgramAction(
    private val row: EpgGridRow,
    private val focusedChannelKey: MutableState<String?>,
    private val focusedProgram: MutableState<EpgProgram?>,
) : (EpgProgram) -> Unit {
    override fun invoke(program: EpgProgram) {
        focusedChannelKey.value = row.channel.personalizationKey()
        focusedProgram.value = program
    }
}
