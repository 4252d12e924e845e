package com.example.firem3u.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SeriesDetails
import com.example.firem3u.model.WatchProgress

/**
 * One series: its seasons and the selected season's episodes with watched state and progress.
 * onSetWatched marks an episode watched or unwatched, onRemoveFromContinue takes it out of Continue
 * Watching, onRetry reloads the details after an error.
 */
@Composable
internal fun SeriesDetailScreen(
    details: SeriesDetails,
    loading: Boolean,
    error: String?,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    focusEpisodeKey: String?,
    focusSeasonId: String?,
    onOpenPlayer: (PlaybackItem) -> Unit,
    favoriteKeys: Set<String>,
    onToggleFavorite: (PlaybackItem) -> Unit,
    watchProgress: List<WatchProgress>,
    onSetWatched: (PlaybackItem, Boolean) -> Unit,
    onRemoveFromContinue: (PlaybackItem) -> Unit,
) {
    val series = details.series
    var seasonId by remember(series.id, focusSeasonId) { mutableStateOf(focusSeasonId) }
    val season = details.seasons.firstOrNull { it.id == seasonId } ?: details.seasons.firstOrNull()
    val episodes = remember(season) {
        season?.episodes.orEmpty().sortedWith(compareBy(EpisodeSeasonSortKey, EpisodeNumberSortKey, EpisodeTitleSortKey))
    }
    val progressByKey = remember(watchProgress) { watchProgress.associateBy { favoriteKey(it.item) } }
    Column(Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(
                series.title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            FocusButton("Back", onClick = onBack)
        }
        val facts = listOfNotNull(series.releaseYear?.toString(), series.rating?.let { "★ $it" }, series.genres.takeIf { it.isNotEmpty() }?.joinToString(", "))
        if (facts.isNotEmpty()) Text(facts.joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp)
        series.plot?.takeIf { it.isNotBlank() }?.let {
            Text(it, maxLines = 3, overflow = TextOverflow.Ellipsis, fontSize = 16.sp)
        }
        when {
            error != null -> ActionableError(error, onRetry)
            loading && details.seasons.isEmpty() -> LoadingBox("Loading episodes...")
            season == null -> Text("No episodes found for this series.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 20.sp)
            else -> {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(details.seasons, key = { it.id }) { each ->
                        FocusButton(
                            each.name,
                            modifier = Modifier.testTag("season-${each.id}").then(
                                if (each.id == season.id) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, CircleShape) else Modifier
                            ),
                            onClick = { seasonId = each.id },
                        )
                    }
                }
                val focusIndex = episodes.indexOfFirst { it.id == focusEpisodeKey }.coerceAtLeast(0)
                val focusRequester = remember(season.id) { FocusRequester() }
                LazyColumn(
                    state = rememberLazyListState(focusIndex),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    itemsIndexed(episodes, key = { _, episode -> episode.id }) { index, episode ->
                        // Requested from the item: lazy items are only attached once composed.
                        if (index == focusIndex) LaunchedEffect(season.id) { runCatching { focusRequester.requestFocus() } }
                        EpisodeRow(
                            episode = episode,
                            index = index,
                            progress = progressByKey[favoriteKey(episode)],
                            favorite = favoriteKey(episode) in favoriteKeys,
                            modifier = if (index == focusIndex) Modifier.focusRequester(focusRequester) else Modifier,
                            onOpenPlayer = onOpenPlayer,
                            onToggleFavorite = onToggleFavorite,
                            onSetWatched = onSetWatched,
                            onRemoveFromContinue = onRemoveFromContinue,
                        )
                    }
                }
            }
        }
    }
}

/** An episode card that plays it, then its watched, Continue Watching and favourite actions. */
@Composable
private fun EpisodeRow(
    episode: PlaybackItem,
    index: Int,
    progress: WatchProgress?,
    favorite: Boolean,
    modifier: Modifier,
    onOpenPlayer: (PlaybackItem) -> Unit,
    onToggleFavorite: (PlaybackItem) -> Unit,
    onSetWatched: (PlaybackItem, Boolean) -> Unit,
    onRemoveFromContinue: (PlaybackItem) -> Unit,
) {
    val available = IsValidEpisodeEntryReference(episode)
    val watched = progress?.completed == true
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Card(
            onClick = { onOpenPlayer(episode) },
            modifier = modifier.weight(1f).height(92.dp).testTag(episode.id),
            enabled = available,
            interactionSource = interactionSource,
            border = BorderStroke(3.dp, if (focused) MaterialTheme.colorScheme.primary else Color.Transparent),
            colors = CardDefaults.cardColors(
                containerColor = if (focused) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            ),
        ) {
            EpisodeCardContent(episode, index, available, isCurrent = false, progress = progress)
        }
        FocusButton(if (watched) "Mark unwatched" else "Mark watched", onClick = { onSetWatched(episode, !watched) })
        if (progress != null && !watched && progress.positionMs >= 10_000L) {
            FocusButton("Remove from Continue", onClick = { onRemoveFromContinue(episode) })
        }
        FocusButton(if (favorite) "Unfavourite" else "Favourite", onClick = { onToggleFavorite(episode) })
    }
}
