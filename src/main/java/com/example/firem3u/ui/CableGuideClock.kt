/*
 * Supplies the current wall-clock time in epoch milliseconds for guide actions.
 */
package com.example.firem3u.ui

internal val CableGuideClock: () -> Long = { System.currentTimeMillis() }
