/*
 * Shows poster artwork for a URL in a box filled with the surface variant colour. A TV icon (when
 * live) or a movie icon stays in front until Coil reports a successful load. posterArtworkData
 * trims the URL and turns null or blank input into null, so no image is requested then. The
 * request is rebuilt only when the context or URL changes, and the loaded flag resets for each new
 * URL.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
fun MediaArtwork(
    url: String?,
    modifier: Modifier = Modifier,
    live: Boolean = false,
) {
    val context = LocalContext.current
    // Keyed on url, so switching to a new URL brings the placeholder back until that image loads.
    var loaded by remember(url) { mutableStateOf(false) }
    // Remembered so recomposition reuses one request; it asks Coil for a 320 by 480 target size
    // with no crossfade.
    val request = remember(context, url) {
        ImageRequest.Builder(context)
            .data(posterArtworkData(url))
            .size(320, 480)
            .crossfade(false)
            .build()
    }
    Box(
        modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // Placeholder icon stays visible until the artwork has loaded successfully.
        if (!loaded) {
            Icon(
                if (live) Icons.Filled.Tv else Icons.Filled.Movie,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // For example, "  " trims to empty and gives null, so only the placeholder icon is drawn.
        if (posterArtworkData(url) != null) {
            // onError clears the flag so that the placeholder icon shows again after a failed
            // load.
            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                onSuccess = { loaded = true },
                onError = { loaded = false },
            )
        }
    }
}

/** What Coil loads for a poster URL: nothing for a blank one. */
internal fun posterArtworkData(url: String?): Any? = url?.trim()?.takeIf { it.isNotEmpty() }
