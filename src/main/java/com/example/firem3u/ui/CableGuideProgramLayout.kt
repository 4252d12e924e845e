/*
 * Places a program along a guide row by start and width, each as a fraction.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.EpgProgram

data class CableGuideProgramLayout(
    val program: EpgProgram,
    val startFraction: Float,
    val widthFraction: Float,
)
