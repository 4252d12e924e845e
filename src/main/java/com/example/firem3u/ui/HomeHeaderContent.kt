/*
 * Draws the Home header inside the caller's BoxWithConstraints: the constructor takes state and
 * callbacks, and invoke lays out the logo, a weather strip sized from the available width and the
 * Settings button. The Settings button shares homeEntryIndex, homeShelfId and homeEntryFocused
 * with HomeScreen, so its listeners work on the same holders Home reads when it restores focus.
 * invoke must run in a BoxWithConstraints scope, since it reads maxWidth and uses align.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.example.firem3u.model.WeatherState

/**
 * Home header row: brand logo on the left, weather widget in the center and the Settings action on the right.
 */
internal class HomeHeaderContent(
    private val weatherState: WeatherState,
    private val settingsFocus: FocusRequester,
    private val homeEntryIndex: MutableState<Int>,
    private val homeShelfId: MutableState<String?>,
    private val onOpenSettings: () -> Unit,
    private val homeEntryFocused: MutableState<Boolean>,
) {
    /**
     * Lays out three children in the same constrained box, each pinned by its own alignment, so
     * the logo, weather widget and Settings action can overlap on very narrow widths.
     */
    @Composable
    fun invoke(
        boxWithConstraintsScope: BoxWithConstraintsScope,
    ) = with(boxWithConstraintsScope) {
        // Narrow viewports get a compact weather widget.
        val compactHomeWeather = maxWidth < 1200.dp
        // Width comes from homeWeatherWidgetMaxWidthForViewport, computed from the same maxWidth
        // that picks the compact mode.
        val homeWeatherWidth = homeWeatherWidgetMaxWidthForViewport(maxWidth)
        // The three children share one box and are placed by alignment only, never measured
        // against each other.
        HomeBrandLogo(modifier = Modifier.align(Alignment.CenterStart))
        // The weather background is painted on this Box with a brush chosen from weatherState and
        // rounded to 10dp, behind the strip.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .width(homeWeatherWidth)
                .background(
                    brush = weatherTopBarBrush(weatherState),
                    shape = RoundedCornerShape(10.dp),
                ),
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = false,
        ) {
            // The compact flag also caps the items: at 960dp wide the strip shows 2 items, and at
            // 1200dp or more it shows 4.
            WeatherStrip(
                weatherState,
                compactHomeWeather,
                "home-weather-widget",
                height = 48.dp,
                maxItems = if (compactHomeWeather) 2 else 4,
            )
        }
        // propagateMinConstraints is false so the button keeps its own size instead of being
        // stretched to the header's minimum.
        Box(
            modifier = Modifier.align(Alignment.CenterEnd),
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = false,
        ) {
            // Keyed on the state holder, not its value, so index changes reuse the same listener.
            val onSettingsFocusChanged = remember(homeEntryIndex) {
                // Gets the same homeEntryIndex and homeEntryFocused holders that HomeScreen keeps;
                // HomeScreen's focus restore sends focus to Settings when homeEntryIndex is -1.
                HomeEntryFocusListener(homeEntryIndex, homeEntryFocused)
            }
            // settingsFocus is the requester HomeScreen's restore effect uses for that -1 case, so
            // it must stay attached to this button.
            val settingsModifier = Modifier
                .focusRequester(settingsFocus)
                .onFocusChanged(onSettingsFocusChanged)
            // Rebuilt only when a state holder or the callback instance changes, keeping the click
            // handler stable across recompositions.
            val onSettingsClick = remember(homeShelfId, homeEntryIndex, onOpenSettings) {
                // Receives the shelf and entry holders alongside the callback, so a click can work
                // on the same saved position Home reads.
                OpenSettingsFromHomeAction(onOpenSettings, homeShelfId, homeEntryIndex)
            }
            // Label and test tag are fixed here; HomeHeaderAction only adds the tag on top of the
            // focus modifier.
            HomeHeaderAction(
                label = "Settings",
                testTag = "home-header-settings",
                modifier = settingsModifier,
                onClick = onSettingsClick,
            )
        }
    }
}
