/*
 * Ignores the frame time, so awaiting it with withFrameNanos just waits for one frame.
 */
package com.example.firem3u.ui

internal object FrameNanosCallback : (Long) -> Unit {
    override fun invoke(frameTimeNanos: Long) = Unit
}
