package com.example.firem3u.model

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class SavedModelTest {
    // The store's own settings (data/ConnectionStore.kt).
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    @Test
    fun connectionAndProgressReadBackAsSaved() {
        val connection = IptvConnection("x1", "Provider", ConnectionType.XTREAM, url = "http://provider.test:8080", username = "u", password = "p")
        val progress = WatchProgress(
            item = PlaybackItem(id = "m1", title = "Movie", url = "http://provider.test/movie/u/p/1.mp4", sourceConnectionId = "x1", isLive = false),
            positionMs = 61_000L, durationMs = 5_400_000L, playCount = 1, firstWatchedAtMs = 10L, lastWatchedAtMs = 20L,
        )
        val storedConnections = json.encodeToString(ListSerializer(IptvConnection.serializer()), listOf(connection))
        val storedProgress = json.encodeToString(ListSerializer(WatchProgress.serializer()), listOf(progress))

        assertEquals(listOf(connection), json.decodeFromString(ListSerializer(IptvConnection.serializer()), storedConnections))
        assertEquals(listOf(progress), json.decodeFromString(ListSerializer(WatchProgress.serializer()), storedProgress))
        assertEquals("http://provider.test:8080", connection.url)
        assertEquals(null, connection.m3uUrl)
    }

    @Test
    fun fingerprintFollowsUrlAndCredentials() {
        val connection = IptvConnection("m1", "Playlist", ConnectionType.M3U, url = "http://host.test/a.m3u")
        assertEquals("http://host.test/a.m3u", connection.m3uUrl)
        assertEquals(connection.fingerprint(), connection.copy(name = "Renamed").fingerprint())
        assertNotEquals(connection.fingerprint(), connection.copy(url = "http://host.test/b.m3u").fingerprint())
        assertNotEquals(connection.fingerprint(), connection.copy(password = "other").fingerprint())
    }
}
