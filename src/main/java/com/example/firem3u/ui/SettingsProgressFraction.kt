/*
 * Clamps a percent to 0..100 and divides by 100: 150 gives 1.0 and 42 gives 0.42.
 */
package com.example.firem3u.ui

private class SettingsProgressFraction(
    private val progress: Int,
) : () -> Float {
    override fun invoke(): Float {
        return progress.coerceIn(0..100) / 100f
    }
}
