/*
 * Extracts a program's nullable start time, as stored in startTimeMs.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.EpgProgram

private object EarliestProgramStartTime : (EpgProgram) -> Long? {
    override fun invoke(program: EpgProgram): Long? = program.startTimeMs
}
