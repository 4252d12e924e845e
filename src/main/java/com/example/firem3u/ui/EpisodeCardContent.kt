/*
 * Renders one row of an episode list: a rounded thumbnail box on the left, then a text column with
 * the episode label, title, a status line and, when a positive duration is known, a progress bar.
 * The caller passes availability, whether this item is playing, and optional saved progress, and
 * the status text is picked from these in a fixed priority order. The only state kept is a
 * remembered progress lambda.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.WatchProgress

/**
 * The index is zero-based and is used only when episodeNumber is null, so index 2 with no number
 * shows 3.
 */
@Composable
internal fun EpisodeCardContent(
    item: PlaybackItem,
    index: Int,
    isAvailable: Boolean,
    isCurrent: Boolean,
    progress: WatchProgress?
) {
    Row(
        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(width = 108.dp, height = 68.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            // A null, empty or whitespace-only poster URL falls back to the large episode number.
            if (item.posterUrl.isNullOrBlank()) {
                Text(
                    text = (item.episodeNumber ?: index + 1).toString(),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
            } else {
                AsyncImage(
                    model = item.posterUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the column whatever width is left after the 108dp thumbnail and 12dp
        // spacer, so a long title ends in an ellipsis on one line.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Episode ${item.episodeNumber ?: index + 1}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
            Text(
                text = item.title,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Branch order sets priority: unavailable beats now playing, which beats watched. Null
            // progress counts as position 0, so 9_999 ms reads "Not watched" and 10_000 ms reads
            // "Continue" with the formatted position.
            val status = when {
                !isAvailable -> "Unavailable"
                isCurrent -> "Now playing"
                progress?.completed == true -> "Watched"
                (progress?.positionMs ?: 0L) >= 10_000L -> "Continue · ${progress?.let { formatDuration(it.positionMs) } }"
                else -> "Not watched"
            }
            Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            // takeIf drops zero or negative durations, so the bar only appears when progress has a
            // positive duration.
            val duration = progress?.durationMs?.takeIf { it > 0L }
            if (duration != null) {
                val watched = episodeProgressFraction(progress)
                // Keyed on watched, the same lambda is reused across recompositions until the
                // fraction changes.
                val progressProvider = remember(watched) { { watched } }
                // A completed episode draws its bar in the tertiary color and any other in
                // primary.
                LinearProgressIndicator(
                    progress = progressProvider,
                    modifier = Modifier.fillMaxWidth().height(3.dp),
                    color = if (progress?.completed == true) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                )
            }
        }
    }
}
