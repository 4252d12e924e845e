/*
 * Turns clock times into the layout of the cable-style guide. It aligns three-hour windows to the
 * half hour, pages between them, places each program as a fraction of a window, and picks the
 * program and row to focus. The window functions give the start and end that the layout and
 * nearest-program helpers work from. requestTimelineFocus passes the grid its target through three
 * Compose states.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.firem3u.data.personalizationKey
import com.example.firem3u.model.EpgGridRow
import com.example.firem3u.model.EpgProgram
import com.example.firem3u.model.PlaybackItem

/** The guide shows three hours at a time, in six half-hour slots. */
internal const val CABLE_GUIDE_WINDOW_MS = 10_800_000L
/**
 * Windows snap to this slot. Math.floorMod keeps the remainder at zero or above even for times
 * before the epoch, so a window start is never after nowMs; for example, 10:47 gives 10:30.
 */
private const val CABLE_GUIDE_SLOT_MS = 1_800_000L

/** The window that holds nowMs starts at the half hour before it. */
internal fun cableGuideWindowStart(nowMs: Long): Long = nowMs - Math.floorMod(nowMs, CABLE_GUIDE_SLOT_MS)

/**
 * Paging forward adds one whole window and has no upper limit, so 10:30 becomes 13:30.
 */
internal fun cableGuideLaterWindowStart(currentWindowStartMs: Long): Long = currentWindowStartMs + CABLE_GUIDE_WINDOW_MS

/** One window earlier; a move that passes the current time stops at the window of now. */
internal fun cableGuideEarlierWindowStart(currentWindowStartMs: Long, nowMs: Long): Long {
    val earlier = currentWindowStartMs - CABLE_GUIDE_WINDOW_MS
    val nowStart = cableGuideWindowStart(nowMs)
    // Example: now is 11:05, so nowStart is 11:00, while the grid shows 13:30 paged from an older
    // 10:30 window. Earlier would be 10:30, which crosses now, so the result is 11:00. At or
    // before nowStart, paging keeps stepping back whole windows with no limit.
    return if (currentWindowStartMs > nowStart && earlier < nowStart) nowStart else earlier
}

internal fun cableGuideIsAiring(program: EpgProgram, nowMs: Long): Boolean {
    val start = program.startTimeMs ?: return false
    val end = program.endTimeMs ?: return false
    // The range is half-open: a program ending exactly at nowMs is over, and one whose start
    // equals its end never airs.
    return nowMs in start until end
}

/** The timed programs that overlap the window, in start order, cut to the window's edges. */
internal fun cableGuideProgramLayouts(programs: List<EpgProgram>, windowStartMs: Long, windowEndMs: Long): List<CableGuideProgramLayout> {
    val span = (windowEndMs - windowStartMs).toFloat()
    return programs
        .filter { it.startTimeMs != null && it.endTimeMs != null && it.endTimeMs > windowStartMs && it.startTimeMs < windowEndMs }
        .sortedBy { it.startTimeMs }
        .map { program ->
            val start = maxOf(program.startTimeMs!!, windowStartMs)
            val end = minOf(program.endTimeMs!!, windowEndMs)
            // Offset and width are fractions of the span. For a 10:30 window, a 10:00 to 11:00
            // program is cut to 10:30 to 11:00 and gets offset 0 and width 0.5 h / 3 h, about
            // 0.167. The filter above ensures that both times are non-null here.
            CableGuideProgramLayout(program, (start - windowStartMs) / span, (end - start) / span)
        }
}

/** The program airing at referenceTimeMs, else the one starting closest to it; -1 for none. */
internal fun cableGuideNearestProgramIndex(programs: List<EpgProgram>, referenceTimeMs: Long): Int {
    // A program that is airing wins in list order, before any distance is compared.
    val airing = programs.indexOfFirst { cableGuideIsAiring(it, referenceTimeMs) }
    if (airing >= 0) return airing
    // Otherwise the nearest start wins, earlier or later. At 12:00, starts of 11:40 and 12:15 are
    // 20 and 15 minutes away, so the second wins. Ties go to the lower index, a program with no
    // start scores Long.MAX_VALUE, and an empty list gives -1.
    return programs.indices.minByOrNull { index ->
        programs[index].startTimeMs?.let { Math.abs(it - referenceTimeMs) } ?: Long.MAX_VALUE
    } ?: -1
}

/**
 * Asks the grid to focus a program of the channel's row (the first row when the channel is not
 * among the filtered rows); the version bump makes a repeated request count.
 */
internal fun requestTimelineFocus(
    filteredRows: List<EpgGridRow>,
    focusRequestChannelKeyState: MutableState<String?>,
    focusRequestProgramIndexState: MutableIntState,
    focusRequestVersionState: MutableIntState,
    channel: PlaybackItem?,
    preferredProgramIndex: Int = 0,
) {
    val key = channel?.personalizationKey()
    // A key is kept only if a filtered row has the same personalizationKey. A null or filtered-out
    // channel falls back to the first row, and empty rows give null.
    focusRequestChannelKeyState.value = key?.takeIf { wanted -> filteredRows.any { it.channel.personalizationKey() == wanted } }
        ?: filteredRows.firstOrNull()?.channel?.personalizationKey()
    // The index is stored as given and is not checked against the row's programs.
    focusRequestProgramIndexState.intValue = preferredProgramIndex
    focusRequestVersionState.intValue += 1
}
