package com.example.firem3u.data

import com.example.firem3u.model.TemperatureUnit

import java.util.Locale

private val TemperatureUnit.apiValue: String
    get() {
        return when (this) {
            TemperatureUnit.FAHRENHEIT ->
                "fahrenheit"

            TemperatureUnit.CELSIUS ->
                "celsius"

            // AUTO is sent as celsius here and is not resolved through the locale.
            TemperatureUnit.AUTO ->
                "celsius"
        }
    }

/**
 * Never returns AUTO.
 */
internal fun TemperatureUnit.resolved(): TemperatureUnit {
    return when (this) {

        TemperatureUnit.CELSIUS ->
            TemperatureUnit.CELSIUS

        TemperatureUnit.FAHRENHEIT ->
            TemperatureUnit.FAHRENHEIT

        TemperatureUnit.AUTO -> {

            val fahrenheitCountries = setOf(

                "US", // United States

                "LR", // Liberia

                "MM"  // Myanmar

            )

            // Upper-cased before lookup; an empty or unlisted country falls back to CELSIUS.
            val country =
                Locale.getDefault()
                    .country
                    .uppercase(Locale.US)

            if (
                fahrenheitCountries.contains(country)
            ) {

                TemperatureUnit.FAHRENHEIT

            } else {

                TemperatureUnit.CELSIUS

            }

        }

    }

}
