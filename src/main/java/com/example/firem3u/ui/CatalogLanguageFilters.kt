/*
 * Narrows catalog lists by a title query and by audio or subtitle language, and sorts them. Titles
 * and queries are compared through languageKey, which strips accents, lowercases the text and
 * collapses underscores and whitespace. The language overloads run the title filter first, then
 * keep items that the CatalogLanguageConfig reports as having the chosen audio or subtitle
 * language. That config is parsed from a bundled asset. The token helpers at the end split
 * bracketed annotation text into tokens and measure gaps between token ranges.
 */
package com.example.firem3u.ui

import android.content.Context
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SeriesItem
import java.text.Normalizer
import java.util.Locale

private const val CATALOG_LANGUAGE_ASSET = "catalog_languages.json"

/**
 * Unresolved IDs are dropped, so an audio ID labelled X plus a subtitle ID labelled Y gives
 * "Audio: X or Subtitles: Y", and null comes back when neither resolves.
 */
fun CatalogLanguageFilter.summary(config: CatalogLanguageConfig): String? {
    val labels = buildList {
        audioLanguageId?.let { config.labelFor(it)?.let { label -> add("Audio: $label") } }
        subtitleLanguageId?.let { config.labelFor(it)?.let { label -> add("Subtitles: $label") } }
    }
    return labels.takeIf { it.isNotEmpty() }?.joinToString(" or ")
}

/** Title filter: accent- and case-insensitive; a blank query keeps every item. */
fun filterPlaybackItems(items: List<PlaybackItem>, query: String): List<PlaybackItem> =
    query.languageKey().let { key -> if (key.isEmpty()) items else items.filter { key in it.title.languageKey() } }

/**
 * This is the same substring match as the PlaybackItem overload: the query "Café" becomes "cafe"
 * and keeps "The Cafe Show".
 */
fun filterSeriesItems(items: List<SeriesItem>, query: String): List<SeriesItem> =
    query.languageKey().let { key -> if (key.isEmpty()) items else items.filter { key in it.title.languageKey() } }

/** ORIGINAL keeps the provider's order; the title orders ignore case. */
fun sortPlaybackItems(items: List<PlaybackItem>, mode: CatalogSortMode): List<PlaybackItem> = when (mode) {
    CatalogSortMode.ORIGINAL -> items
    CatalogSortMode.TITLE_ASC -> items.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title })
    CatalogSortMode.TITLE_DESC -> items.sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.title })
}

fun filterPlaybackItems(
    items: List<PlaybackItem>,
    query: String,
    languageFilter: CatalogLanguageFilter,
    config: CatalogLanguageConfig,
): List<PlaybackItem> {
    val titleFiltered = filterPlaybackItems(items, query)
    // When isActive is false, only the title filter applies. Otherwise an item passes on the audio
    // ID or the subtitle ID, so setting both widens the result. With both IDs null, no item
    // passes.
    if (!languageFilter.isActive) return titleFiltered
    return titleFiltered.filter { item ->
        val audio = languageFilter.audioLanguageId
        val subtitle = languageFilter.subtitleLanguageId
        (audio != null && config.itemHasAudioLanguage(item, audio)) ||
            (subtitle != null && config.itemHasSubtitleLanguage(item, subtitle))
    }
}

fun filterSeriesItems(
    items: List<SeriesItem>,
    query: String,
    languageFilter: CatalogLanguageFilter,
    config: CatalogLanguageConfig,
): List<SeriesItem> {
    val titleFiltered = filterSeriesItems(items, query)
    // This uses the same audio-or-subtitle rule as the PlaybackItem overload.
    if (!languageFilter.isActive) return titleFiltered
    return titleFiltered.filter { item ->
        val audio = languageFilter.audioLanguageId
        val subtitle = languageFilter.subtitleLanguageId
        (audio != null && config.itemHasAudioLanguage(item, audio)) ||
            (subtitle != null && config.itemHasSubtitleLanguage(item, subtitle))
    }
}

/**
 * Reads the whole asset as text before parsing. The reader is closed even if parsing throws, and a
 * missing asset throws from open.
 */
fun loadCatalogLanguageConfig(context: Context): CatalogLanguageConfig =
    context.assets.open(CATALOG_LANGUAGE_ASSET).bufferedReader().use { reader ->
        CatalogLanguageConfig.parse(reader.readText())
    }

const val PORTUGUESE_FILTER_EMPTY = "No titles with Portuguese audio or subtitles found."

const val PORTUGUESE_FILTER_SUMMARY = "Portuguese or Brazilian audio/subtitles"

/**
 * Either Portuguese variant satisfies the preference.
 */
private val PORTUGUESE_LANGUAGE_IDS = setOf("pt-PT", "pt-BR")

fun CatalogLanguageConfig.matchesPortuguesePreference(
    item: PlaybackItem,
    enabled: Boolean,
): Boolean {
    // A disabled preference lets every item through. Live items also pass here, while the
    // SeriesItem overload below has no live exemption.
    if (!enabled || item.isLive) return true
    return PORTUGUESE_LANGUAGE_IDS.any { languageId ->
        itemHasAudioLanguage(item, languageId) || itemHasSubtitleLanguage(item, languageId)
    }
}

fun CatalogLanguageConfig.matchesPortuguesePreference(
    item: SeriesItem,
    enabled: Boolean,
): Boolean {
    if (!enabled) return true
    return PORTUGUESE_LANGUAGE_IDS.any { languageId ->
        itemHasAudioLanguage(item, languageId) || itemHasSubtitleLanguage(item, languageId)
    }
}

// Accent-free, lower-case key with underscores and whitespace collapsed to single spaces.
internal fun String.languageKey(): String = Normalizer.normalize(trim(), Normalizer.Form.NFD)
    .replace(Regex("\\p{Mn}+"), "")
    .lowercase(Locale.US)
    .replace(Regex("[_\\s]+"), " ")
    .trim()

/**
 * "[PT-BR Dub]" becomes the tokens pt-br and dub, because hyphens survive, and the empty pieces
 * left by the brackets are filtered out.
 */
internal fun String.annotationTokens(): List<String> =
    languageKey()
        .replace(Regex("[^a-z0-9-]+"), " ")
        .split(' ')
        .filter { it.isNotBlank() }

// Index range of the first occurrence of phrase as a contiguous run of tokens, or null.
internal fun List<String>.phraseRange(phrase: List<String>): IntRange? {
    // Empty or overlong phrases match nothing. The bounds check keeps subList in range, so tokens
    // [a, b, c] with phrase [b, c] give 1..2.
    if (phrase.isEmpty() || phrase.size > size) return null
    val start = indices.firstOrNull { index ->
        index + phrase.size <= size && subList(index, index + phrase.size) == phrase
    } ?: return null
    return start until (start + phrase.size)
}

/**
 * Counts the tokens strictly between two ranges, so 0..1 and 4..5 are 2 apart. Adjacent or
 * overlapping ranges give 0.
 */
internal fun IntRange.tokenDistance(other: IntRange): Int = when {
    last < other.first -> other.first - last - 1
    other.last < first -> first - other.last - 1
    else -> 0
}

internal const val MAX_ANNOTATION_TOKEN_DISTANCE = 2

/**
 * Captures text from any opening bracket up to the next closing bracket of any kind, so mixed
 * pairs like (x] also match. Empty brackets do not match.
 */
internal val ANNOTATION_PATTERN = Regex("""[\[\(\{]([^\]\)\}]+)[\]\)\}]""")

/** The text inside the brackets of one ANNOTATION_PATTERN match. */
internal fun annotationSegment(match: MatchResult): String = match.groupValues[1]

internal val TITLE_SUFFIX_SEPARATOR = Regex("""[|·]""")

internal val CATEGORY_ANNOTATION_SEPARATOR = Regex("""[|/,]""")

/**
 * A run such as ";/" counts as one separator.
 */
internal val METADATA_VALUE_SEPARATOR = Regex("""[,|;/]+""")
