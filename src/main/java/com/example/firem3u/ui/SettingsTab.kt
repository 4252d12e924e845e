/*
 * Four settings tabs, each pairing a display label with its own distinct tag string.
 */
package com.example.firem3u.ui

enum class SettingsTab(val label: String, val tag: String) {
    Connections("Connections", "settings-tab-connections"),
    Weather("Weather", "settings-tab-weather"),
    Preferences("Preferences", "settings-tab-preferences"),
    App("App", "settings-tab-app"),
}
