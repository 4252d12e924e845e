/*
 * Wraps navigation to an entry's screen as a no-argument action, reading entry.screen when
 * invoked.
 */
package com.example.firem3u.ui

internal class NavigateToEntryScreen(
    private val onNavigate: (Screen) -> Unit,
    private val entry: NavigationEntry
) : () -> Unit {
    override fun invoke() {
        onNavigate(entry.screen)
    }
}
