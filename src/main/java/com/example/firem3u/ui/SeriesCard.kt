package com.example.firem3u.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SeriesItem
import com.example.firem3u.model.WatchProgress

/** One series in the catalog grid: artwork (or its initial) over the title; focus lights the border. */
@Composable
internal fun SeriesCard(series: SeriesItem, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        interactionSource = interactionSource,
        border = BorderStroke(3.dp, if (focused) MaterialTheme.colorScheme.primary else Color.Transparent),
        colors = CardDefaults.cardColors(
            containerColor = if (focused) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Box(
            Modifier.fillMaxWidth().height(140.dp).background(MaterialTheme.colorScheme.surface),
            contentAlignment = Alignment.Center,
        ) {
            if (series.posterUrl.isNullOrBlank()) {
                Text(series.title.take(1).uppercase(), fontSize = 44.sp, fontWeight = FontWeight.Bold)
            } else {
                AsyncImage(
                    model = series.posterUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Text(
            series.title,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            fontSize = 18.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Watched share of an episode for its progress bar: a completed one is full. */
internal fun episodeProgressFraction(progress: WatchProgress?): Float = when {
    progress == null -> 0f
    progress.completed -> 1f
    progress.durationMs <= 0L -> 0f
    else -> (progress.positionMs.toFloat() / progress.durationMs).coerceIn(0f, 1f)
}

/** An episode can be played when it has a stream address. */
internal fun isValidEpisodeEntry(item: PlaybackItem): Boolean = item.url.isNotBlank()
