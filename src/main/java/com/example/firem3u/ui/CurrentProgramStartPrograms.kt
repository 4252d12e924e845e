/*
 * Maps an EPG grid row to a lazy sequence of its programs, kept in list order.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.EpgGridRow
import com.example.firem3u.model.EpgProgram

private object CurrentProgramStartPrograms : (EpgGridRow) -> Sequence<EpgProgram> {
    override fun invoke(row: EpgGridRow): Sequence<EpgProgram> = row.programs.asSequence()
}
