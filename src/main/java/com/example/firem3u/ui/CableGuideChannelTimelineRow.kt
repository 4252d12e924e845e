/*
 * Lays out one guide row: a fixed channel label beside a timeline box where each program card is
 * offset and sized by its layout's fractions of the timeline width. Cards report focus and clicks
 * upward, and key-down handling moves the window at the row's ends, hands up and down to
 * onMoveVertical, or opens channel actions on Menu. When requestFocus is set, the card at the
 * requested index carries the shared requester and timelineFocusAttached tells the caller it is
 * attached. A row without programs gets one placeholder card that plays the channel.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.firem3u.model.EpgGridRow
import com.example.firem3u.model.EpgProgram

/**
 * One channel of the guide: its name, then its programs placed on the timeline. Left on the first
 * program and right on the last move the window; up and down go to the nearest program of the
 * next row; Menu opens the channel's actions.
 */
@Composable
internal fun CableGuideChannelTimelineRow(
    row: EpgGridRow,
    layouts: List<CableGuideProgramLayout>,
    rowIndex: Int,
    nowMs: Long,
    channelWidth: Dp,
    timelineWidth: Dp,
    rowHeight: Dp,
    timelineFocusRequester: FocusRequester,
    requestFocus: Boolean,
    focusedProgramIndex: Int,
    timelineFocusAttached: () -> Unit,
    onFocusProgram: () -> Unit,
    onProgramFocused: (EpgProgram) -> Unit,
    onPlay: () -> Unit,
    onChannelInfo: () -> Unit,
    onTimelineActivate: (EpgProgram) -> Unit,
    onRequestEarlierOrCategories: () -> Unit,
    onRequestMore: () -> Unit,
    onMoveVertical: (Int, EpgProgram) -> Boolean,
) {
    val timeZone = LocalEpgTimeZone.current
    // Clamps the requested index onto existing cards: with 5 cards an index of 9 becomes 4, and
    // with none it becomes 0.
    val focusIndex = focusedProgramIndex.coerceIn(0, maxOf(layouts.size - 1, 0))
    // Announces after composition that the requester is attached; it runs again when the clamped
    // index or the card count changes.
    if (requestFocus) LaunchedEffect(focusIndex, layouts.size) { timelineFocusAttached() }
    Row(Modifier.height(rowHeight).testTag("guide-row-$rowIndex")) {
        Box(
            Modifier.width(channelWidth).fillMaxHeight().padding(2.dp).clip(RoundedCornerShape(6.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant).padding(horizontal = 10.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(row.channel.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // The tick lines are drawn behind the cards rather than over them.
        Box(Modifier.width(timelineWidth).fillMaxHeight().drawBehind(CableGuideTimelineTickLines)) {
            // The placeholder takes the requester so a row without programs can still receive
            // focus; it handles only Menu and leaves every other key to normal focus movement.
            if (layouts.isEmpty()) {
                GuideTimelineCard(
                    title = "No guide information",
                    subtitle = "Select to watch",
                    highlighted = false,
                    progress = null,
                    modifier = Modifier.fillMaxWidth()
                        .then(if (requestFocus) Modifier.focusRequester(timelineFocusRequester) else Modifier)
                        .guideKeys(onChannelInfo) { _ -> false },
                    onFocused = onFocusProgram,
                    onClick = onPlay,
                )
            }
            layouts.forEachIndexed { index, layout ->
                val program = layout.program
                val airing = cableGuideIsAiring(program, nowMs)
                // A program without a start is placed at 0, and one without an end is treated as
                // ending at its start.
                val start = program.startTimeMs ?: 0L
                val end = program.endTimeMs ?: start
                GuideTimelineCard(
                    title = program.title,
                    subtitle = formatEpgInstant(start, "HH:mm", timeZone) + " – " + formatEpgInstant(end, "HH:mm", timeZone),
                    highlighted = airing,
                    progress = if (airing) (nowMs - start).toFloat() / (end - start) else null,
                    modifier = Modifier.offset(x = timelineWidth * layout.startFraction).width(timelineWidth * layout.widthFraction)
                        .then(if (requestFocus && index == focusIndex) Modifier.focusRequester(timelineFocusRequester) else Modifier)
                        .guideKeys(onChannelInfo) { key ->
                            when {
                                // Left and right are consumed only at the row's ends; elsewhere
                                // they return false and focus moves to the neighbouring card. Up
                                // and down are consumed only when onMoveVertical reports that it
                                // handled the move.
                                key == Key.DirectionLeft && index == 0 -> { onRequestEarlierOrCategories(); true }
                                key == Key.DirectionRight && index == layouts.lastIndex -> { onRequestMore(); true }
                                key == Key.DirectionUp -> onMoveVertical(-1, program)
                                key == Key.DirectionDown -> onMoveVertical(1, program)
                                else -> false
                            }
                        },
                    onFocused = { onProgramFocused(program) },
                    onClick = { onTimelineActivate(program) },
                )
            }
        }
    }
}

/** Key-down handling for a guide card: Menu opens the channel actions, the rest goes to onKey. */
private fun Modifier.guideKeys(onChannelInfo: () -> Unit, onKey: (Key) -> Boolean): Modifier = onPreviewKeyEvent { event ->
    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
    // Preview handling runs before the card's own handling, so Menu is taken here whatever onKey
    // would do; key-up events were already passed on above.
    if (event.key == Key.Menu) { onChannelInfo(); true } else onKey(event.key)
}

/**
 * One program card: a focused card takes the primary colours and a border, an airing one the
 * secondary container colour, and a progress bar runs along the bottom while progress is non-null.
 */
@Composable
private fun GuideTimelineCard(
    title: String,
    subtitle: String,
    highlighted: Boolean,
    progress: Float?,
    modifier: Modifier,
    onFocused: () -> Unit,
    onClick: () -> Unit,
) {
    // Local focus flag, updated by onFocusChanged below, drives the colours.
    var focused by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(6.dp)
    // Padding comes before clip and background, leaving a 2 dp gap around each card so neighbours
    // stay apart.
    Box(
        modifier.fillMaxHeight().padding(2.dp)
            .onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocused() }
            .clip(shape)
            .background(if (focused) colors.primary else if (highlighted) colors.secondaryContainer else colors.surfaceVariant)
            .border(2.dp, if (focused) colors.onPrimary else Color.Transparent, shape)
            .clickable(onClick = onClick),
    ) {
        val textColor = if (focused) colors.onPrimary else colors.onSurfaceVariant
        Column(Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
            Text(title, color = textColor, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = textColor, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
        }
        if (progress != null) {
            LinearProgressIndicator(
                progress = CableGuideProgressSupplier(progress.coerceIn(0f, 1f)),
                modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().height(3.dp),
            )
        }
    }
}
