/*
 * Weather stages: disabled, awaiting location, loading, ready, refreshing, failed.
 */
package com.example.firem3u.model

enum class WeatherStatus {
    DISABLED,
    NEEDS_LOCATION,
    LOADING,
    READY,
    REFRESHING,
    ERROR
}
