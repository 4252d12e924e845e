/*
 * Works out whether a playback or series item carries a configured audio or subtitle language,
 * first from its declared language lists and then from annotations in its title and category name.
 * Raw values and annotation text are matched against each language's aliases. Annotations also
 * need a track marker near the alias. The configuration is built through parse, which decodes
 * strict JSON and then validates it, so the lookups assume non-empty, unique language definitions.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SeriesItem
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class CatalogLanguageConfig(
    val languages: List<CatalogLanguageDefinition> = emptyList(),
) {
    /**
     * Declared metadata is checked first; title and category annotations are scanned only when no
     * declared value maps to the language.
     */
    fun itemHasAudioLanguage(item: PlaybackItem, languageId: String): Boolean =
        item.audioLanguages.toLanguageIds().contains(languageId) ||
            annotationsHaveLanguage(item.title, item.categoryName, languageId, TrackKind.AUDIO)

    fun itemHasSubtitleLanguage(item: PlaybackItem, languageId: String): Boolean =
        item.subtitleLanguages.toLanguageIds().contains(languageId) ||
            annotationsHaveLanguage(item.title, item.categoryName, languageId, TrackKind.SUBTITLE)

    fun itemHasAudioLanguage(item: SeriesItem, languageId: String): Boolean =
        item.audioLanguages.toLanguageIds().contains(languageId) ||
            annotationsHaveLanguage(item.title, item.categoryName, languageId, TrackKind.AUDIO)

    fun itemHasSubtitleLanguage(item: SeriesItem, languageId: String): Boolean =
        item.subtitleLanguages.toLanguageIds().contains(languageId) ||
            annotationsHaveLanguage(item.title, item.categoryName, languageId, TrackKind.SUBTITLE)

    /**
     * Returns null for a null ID or an ID not in the configuration.
     */
    fun labelFor(languageId: String?): String? = languages.firstOrNull { it.id == languageId }?.label

    /**
     * A null ID always counts as contained.
     */
    fun contains(languageId: String?): Boolean = languageId == null || languages.any { it.id == languageId }

    /**
     * One stored string may hold several values joined by the separator; values that map to no
     * language are dropped rather than failing.
     */
    private fun List<String>.toLanguageIds(): List<String> = flatMap { value ->
        value.split(METADATA_VALUE_SEPARATOR)
    }.mapNotNull(::canonicalLanguageId)

    private fun canonicalLanguageId(rawValue: String): String? {
        val value = rawValue.languageKey()
        if (value.isBlank()) return null
        // Only an exact key match counts; when two languages share an alias, the stable sort keeps
        // the earlier-declared language first, so it wins.
        return aliasesByLength.firstOrNull { (_, alias) -> alias == value }?.first?.id
    }

    // Aliases paired with their language, longest alias first.
    private val aliasesByLength: List<Pair<CatalogLanguageDefinition, String>> by lazy {
        languages.flatMap { language ->
            language.aliases
                .map { alias -> language to alias.languageKey() }
                .filter { (_, alias) -> alias.isNotBlank() }
        }.sortedByDescending { (_, alias) -> alias.length }
    }

    private fun annotationsHaveLanguage(
        title: String,
        categoryName: String?,
        languageId: String,
        kind: TrackKind,
    ): Boolean {
        // The text before the first title suffix separator is skipped, so only parts after it are
        // treated as annotations.
        val segments = buildList {
            addAll(ANNOTATION_PATTERN.findAll(title).map { match -> annotationSegment(match) })
            addAll(TITLE_SUFFIX_SEPARATOR.split(title).drop(1))
            if (categoryName != null) addAll(CATEGORY_ANNOTATION_SEPARATOR.split(categoryName))
        }

        return segments.any { segment -> annotationMatches(segment, languageId, kind) }
    }

    private fun annotationMatches(segment: String, languageId: String, kind: TrackKind): Boolean {
        val tokens = segment.annotationTokens()
        if (tokens.isEmpty()) return false
        // Every alias and marker phrase found in the segment yields a candidate if the two lie
        // within the allowed token distance.
        val candidates = languages.flatMap { language ->
            val markers = if (kind == TrackKind.AUDIO) language.audioMarkers else language.subtitleMarkers
            language.aliases.flatMap { alias ->
                val aliasTokens = alias.annotationTokens()
                val aliasRange = tokens.phraseRange(aliasTokens) ?: return@flatMap emptyList()
                markers.mapNotNull { marker ->
                    val markerRange = tokens.phraseRange(marker.annotationTokens()) ?: return@mapNotNull null
                    val distance = aliasRange.tokenDistance(markerRange)
                    // A marker only counts when it sits close to the language alias.
                    if (distance <= MAX_ANNOTATION_TOKEN_DISTANCE) {
                        LanguageAnnotationCandidate(language, distance, aliasTokens.size)
                    } else {
                        null
                    }
                }
            }
        }

        // The closest alias and marker pair wins, and a longer alias breaks ties. For example, at
        // distance 1 versus 2 the first wins; at equal distance a two-token alias beats a
        // one-token alias.
        val selected = candidates.minWithOrNull(
            compareBy<LanguageAnnotationCandidate> { candidate -> candidate.distance }
                .thenByDescending { candidate -> candidate.aliasTokenCount },
        ) ?: return false

        // A closer match for another language makes this segment fail even if the requested
        // language also appears.
        return selected.language.id == languageId
    }

    /**
     * Throws IllegalArgumentException on the first broken rule, so parse never returns an invalid
     * configuration.
     */
    private fun validated(): CatalogLanguageConfig {
        require(languages.isNotEmpty()) {
            "At least one catalog language must be configured."
        }
        require(
            languages.all { language ->
                language.id.isNotBlank() &&
                    language.label.isNotBlank() &&
                    language.aliases.isNotEmpty() &&
                    language.audioMarkers.isNotEmpty() &&
                    language.subtitleMarkers.isNotEmpty()
            },
        ) {
            "Every catalog language requires an ID, label, aliases, and track-role markers."
        }
        require(languages.map { language -> language.id }.distinct().size == languages.size) {
            "Catalog language IDs must be unique."
        }
        return this
    }

    companion object {
        /**
         * Unknown keys, lenient syntax and trailing commas all make decoding throw instead of
         * being tolerated.
         */
        private val json = Json {
            ignoreUnknownKeys = false
            isLenient = false
            allowTrailingComma = false
        }

        fun parse(value: String): CatalogLanguageConfig =
            json.decodeFromString<CatalogLanguageConfig>(value).validated()
    }
}
