package com.example.firem3u.data

/**
 * Thirty minutes: 30 * 60 * 1000 = 1,800,000 ms, computed as Long.
 */
private const val WEATHER_REFRESH_INTERVAL_MS = 30 * 60 * 1000L
