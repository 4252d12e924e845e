/*
 * Builds a callback that stores one fixed program as the guide's action program, replacing any
 * earlier value.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

import com.example.firem3u.model.EpgProgram

private class ImmersiveGuideSetActionProgramAction(
    private val program: EpgProgram,
    private val actionProgram: MutableState<EpgProgram?>
) : () -> Unit {
    override fun invoke() {
        actionProgram.value = program
    }
}
