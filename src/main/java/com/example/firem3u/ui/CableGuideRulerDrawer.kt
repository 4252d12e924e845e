/*
 * Draws faint white tick marks, each 8 dp tall, evenly spaced along the bottom edge of the draw
 * area.
 */
package com.example.firem3u.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal object CableGuideRulerDrawer : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) = with(drawScope) {
        val tickCount = 6
        repeat(tickCount + 1) { step ->
            val x = size.width * step / tickCount
            drawLine(
                color = Color.White.copy(alpha = 0.12f),
                start = Offset(x = x, y = size.height - 8.dp.toPx()),
                end = Offset(x = x, y = size.height),
            )
        }
    }
}
