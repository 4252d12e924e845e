package com.example.firem3u.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Draws faint vertical dividers that split the timeline row into six equal slots. */
internal val CableGuideTimelineTickLines: DrawScope.() -> Unit = {
    val divisions = 6
    repeat(divisions - 1) { division ->
        val x = size.width * (division + 1) / divisions
        // Only the five inner lines are drawn, at width*k/6; on a 600px row they fall at 100, 200,
        // 300, 400 and 500.
        drawLine(
            color = Color.White.copy(alpha = 0.07f),
            start = Offset(x, 0f),
            end = Offset(x, size.height),
        )
    }
}
