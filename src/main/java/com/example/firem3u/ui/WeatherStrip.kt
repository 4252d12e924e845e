/*
 * Renders the weather row, plus two helpers the Home widget uses for its background and its width.
 * WeatherStrip reads the state's snapshot once. With no snapshot it shows only a status sentence
 * from weatherStatusText. Otherwise it shows the rounded temperature, the condition, the place
 * unless compact, and one column per forecast day, with weekday turning each date into a short
 * name. weatherTopBarBrush takes its tint from the same snapshot's condition, so the strip and its
 * background follow one state.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.material3.LocalContentColor
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.firem3u.model.TemperatureUnit
import com.example.firem3u.model.WeatherCondition
import com.example.firem3u.model.WeatherState
import com.example.firem3u.model.WeatherStatus
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The weather in one line: the temperature and condition now, then up to maxItems days of the
 * forecast. Compact leaves out the place. Without a forecast it says why.
 */
@Composable
internal fun WeatherStrip(weatherState: WeatherState, compact: Boolean, testTag: String, height: Dp = 48.dp, maxItems: Int = 4) {
    val snapshot = weatherState.snapshot
    // The widget's background is always a dark tint, so its text is light.
    CompositionLocalProvider(LocalContentColor provides Color.White) { Row(
        Modifier.height(height).padding(horizontal = 12.dp).testTag(testTag),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // return@Row ends only the Row's content lambda, so the strip then holds the status text
        // alone.
        if (snapshot == null) {
            Text(weatherStatusText(weatherState), style = MaterialTheme.typography.bodyLarge, maxLines = 1, softWrap = false)
            return@Row
        }
        // Any unit other than FAHRENHEIT is shown as Celsius.
        val unit = if (snapshot.unit == TemperatureUnit.FAHRENHEIT) "°F" else "°C"
        // roundToInt rounds halves up, so 21.5 shows as "22°C" and -0.5 as "0°C".
        Text("${snapshot.temperature.roundToInt()}$unit", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, softWrap = false)
        Column {
            Text(snapshot.condition.label, style = MaterialTheme.typography.bodyMedium, maxLines = 1, softWrap = false)
            if (!compact) Text(snapshot.location.name, style = MaterialTheme.typography.bodySmall, maxLines = 1, softWrap = false)
        }
        // take shows at most maxItems days, or fewer when the forecast is shorter; a negative
        // maxItems makes take throw.
        snapshot.days.take(maxItems).forEach { day ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(weekday(day.date), style = MaterialTheme.typography.labelMedium, softWrap = false)
                // A high of 18.6 and a low of 9.4 show as "19° / 9°".
                Text("${day.temperatureMax.roundToInt()}° / ${day.temperatureMin.roundToInt()}°", style = MaterialTheme.typography.bodyMedium, softWrap = false)
            }
        }
    } }
}

/**
 * The when lists every WeatherStatus with no else, so a new status won't compile until it gets a
 * branch here.
 */
private fun weatherStatusText(state: WeatherState): String = when (state.status) {
    WeatherStatus.DISABLED -> "Weather is off"
    WeatherStatus.NEEDS_LOCATION -> "Choose a weather place in Settings"
    WeatherStatus.LOADING, WeatherStatus.REFRESHING -> "Loading weather…"
    // READY reaches this branch only because the strip calls this function when there is no
    // snapshot.
    WeatherStatus.ERROR, WeatherStatus.READY -> state.message ?: "Weather unavailable"
}

/** "2026-12-15" as a short weekday; a date that doesn't parse is shown as it is. */
private fun weekday(date: String): String = runCatching {
    // Parsing uses Locale.ROOT, so the device locale doesn't change how the date is read; only the
    // weekday name follows the device locale. A parse failure or a null result is caught by
    // runCatching, and the input comes back unchanged.
    SimpleDateFormat("EEE", Locale.getDefault()).format(SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(date)!!)
}.getOrDefault(date)

/** The background of the Home weather widget, tinted by the condition now. */
internal fun weatherTopBarBrush(weatherState: WeatherState): Brush {
    // A null snapshot shares the UNKNOWN tint, so the widget has a background before any weather
    // loads.
    val tint = when (weatherState.snapshot?.condition) {
        WeatherCondition.CLEAR -> Color(0xFF2F6AA3)
        WeatherCondition.PARTLY_CLOUDY -> Color(0xFF3F5F80)
        WeatherCondition.CLOUDY, WeatherCondition.FOG -> Color(0xFF4A5260)
        WeatherCondition.DRIZZLE, WeatherCondition.RAIN -> Color(0xFF34506B)
        WeatherCondition.SNOW -> Color(0xFF5E728C)
        WeatherCondition.THUNDERSTORM -> Color(0xFF4A3C6A)
        WeatherCondition.UNKNOWN, null -> Color(0xFF2A2F3A)
    }
    // The gradient runs from the full tint to the same colour at 70% opacity.
    return Brush.horizontalGradient(listOf(tint, tint.copy(alpha = 0.7f)))
}

/** The widest the Home weather widget may be: what the logo and Settings leave, within 240–640dp. */
internal fun homeWeatherWidgetMaxWidthForViewport(maxWidth: Dp): Dp = (maxWidth - 400.dp).coerceIn(240.dp, 640.dp)
