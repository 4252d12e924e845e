package com.example.firem3u.ui

import com.example.firem3u.model.EpgProgram

// Stable list key for a program: start, end and title joined by dashes.
private object ImmersiveGuideProgramKeySelector : (EpgProgram) -> Any {
    override fun invoke(program: EpgProgram): Any {
        // Two programs with equal start, end and title get the same key.
        return "${program.startTimeMs}-${program.endTimeMs}-${program.title}"
    }
}
