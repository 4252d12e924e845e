/*
 * Returns the fixed progress value, captured at construction, on every call.
 */
package com.example.firem3u.ui

internal class CableGuideProgressSupplier(
    private val progress: Float,
) : () -> Float {
    override fun invoke(): Float = progress
}
