/*
 * Turns M3U or M3U8 playlist text into a CatalogState of categories and live PlaybackItems. Lines
 * are read in order. Directive lines (#EXTINF, #EXTVLCOPT, #EXTHTTP, #KODIPROP, #EXTGRP) fold
 * title, logo, group, region data and HTTP headers into one pending entry. The next non-comment
 * line is taken as the stream URL: it emits an item from that entry and then resets it. Helpers
 * below read quoted attributes, XML entities, header payloads in several syntaxes and
 * region-restriction attributes, and resolve relative URLs against an optional base.
 */
package com.example.firem3u.data

import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.Category
import com.example.firem3u.model.PlaybackItem
import java.io.BufferedReader
import java.net.URL
import java.net.URLDecoder
import java.text.Normalizer
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object M3UParser {
    /**
     * Lenient JSON used only for #EXTHTTP payloads, so unquoted strings, unknown keys and trailing
     * commas don't cause a parse failure.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        allowTrailingComma = true
    }
    /**
     * Matches key="value" or key='value'; the value lands in group 2 or group 3 depending on quote
     * style, and unquoted values are not matched at all.
     */
    private val ATTRIBUTE_PATTERN = Regex(
        """([\w-]+)=(?:"([^"]*)"|'([^']*)')""",
        RegexOption.IGNORE_CASE
    )
    /**
     * Matches named entities and decimal or hex numeric entities, such as &amp; or &#x41;.
     */
    private val XML_ENTITY_PATTERN = Regex("&(#[xX]?[0-9a-fA-F]+|[a-zA-Z]+);")

    fun parse(text: String, baseUrl: String? = null): CatalogState = parseLines(
        lines = text.lineSequence(),
        baseUrl = baseUrl
    )

    /**
     * The reader is closed by use once the lazy line sequence has been consumed.
     */
    fun parse(reader: BufferedReader, baseUrl: String? = null): CatalogState = reader.use {
        parseLines(
            lines = it.lineSequence(),
            baseUrl = baseUrl
        )
    }

    private fun parseLines(lines: Sequence<String>, baseUrl: String?): CatalogState {
        val categories = linkedMapOf<String, Category>()
        val items = mutableListOf<PlaybackItem>()
        val seenUrls = mutableSetOf<String>()
        // State carried between lines. Directives before a URL accumulate here, and a later
        // #EXTINF overwrites name, logo, group and region fields while keeping headers gathered so
        // far.
        var pending = PendingM3UEntry()

        lines.map { it.trimM3ULine() }.forEach { line ->
                when {
                    line.startsWith("#EXTINF", ignoreCase = true) -> {
                        val attrs = attrs(line)
                        val regionMetadata = regionMetadata(attrs = attrs)
                        // The title after the unquoted comma wins. If it is blank or a placeholder
                        // like "-" or "null", tvg-name is tried next, then "Untitled".
                        val name = decodeXmlEntities(line.extInfTitle()).trim().takeUnless { it.isPlaceholderTitle() }
                            ?: attrs["tvg-name"]
                                ?.let { decodeXmlEntities(it).trim() }
                                ?.takeUnless { it.isPlaceholderTitle() }
                            ?: "Untitled"
                        val logo = attrs["tvg-logo"]
                            ?.let { decodeXmlEntities(it).trim() }
                            ?.takeIf { it.isNotBlank() }
                        val group = attrs["group-title"].normalizedGroupName()
                        pending = pending.copy(
                            name = name,
                            logo = logo,
                            group = group,
                            originRegion = regionMetadata.originRegion,
                            restrictionRegion = regionMetadata.restrictionRegion,
                            isRegionRestricted = regionMetadata.isRegionRestricted
                        )
                    }

                    // Each header directive adds to the pending map; a later value for the same
                    // header name replaces an earlier one.
                    line.startsWith("#EXTVLCOPT", ignoreCase = true) ->
                        pending = pending.copy(headers = pending.headers + vlcHeader(line))

                    line.startsWith("#EXTHTTP", ignoreCase = true) ->
                        pending = pending.copy(headers = pending.headers + extHttpHeaders(line))

                    line.startsWith("#KODIPROP", ignoreCase = true) ->
                        pending = pending.copy(headers = pending.headers + kodiHeaders(line))

                    // #EXTGRP only overrides the group when it has text, so an empty one leaves
                    // the #EXTINF group-title in place.
                    line.startsWith("#EXTGRP", ignoreCase = true) -> {
                        val group = line.substringAfter(":", "").trim()
                        if (group.isNotBlank()) {
                            pending = pending.copy(group = group.normalizedGroupName())
                        }
                    }

                    // Any other non-blank line that is not a comment is the stream URL for the
                    // pending entry.
                    line.isNotBlank() && !line.startsWith("#") -> {
                        val parsedStream = streamLine(line, baseUrl)
                        // seenUrls.add returns false for a URL already emitted, so duplicates are
                        // dropped and the first occurrence keeps its title and category. The
                        // resolved URL is also the item id, which therefore stays unique.
                        if (parsedStream.url.isNotBlank() && seenUrls.add(parsedStream.url)) {
                            val groupId = categoryId(pending.group)
                            // Groups whose names map to the same id share one Category, named
                            // after the first spelling seen.
                            val category = categories.getOrPut(groupId) {
                                Category(id = groupId, name = pending.group)
                            }
                            val logo = pending.logo?.let { resolveAgainst(it, baseUrl) }
                            // Headers after a pipe on the URL line override directive headers with
                            // the same name, because the right-hand map wins in +.
                            val httpHeaders = pending.headers + parsedStream.headers
                            items += PlaybackItem(
                                id = parsedStream.url,
                                title = pending.name,
                                url = parsedStream.url,
                                categoryId = category.id,
                                categoryName = category.name,
                                originRegion = pending.originRegion,
                                restrictionRegion = pending.restrictionRegion,
                                isRegionRestricted = pending.isRegionRestricted,
                                posterUrl = logo,
                                isLive = true,
                                headers = httpHeaders
                            )
                            pending = PendingM3UEntry()
                        } else {
                            // Reset even when the URL is dropped, so metadata from a skipped entry
                            // doesn't carry into the next one.
                            pending = PendingM3UEntry()
                        }
                    }
                }
            }

        // Categories come out in first-seen order because the map is linked; items stay in
        // playlist order.
        return CatalogState(
            categories = categories.values.toList(),
            items = items
        )
    }

    internal fun String.trimM3ULine(): String = trim().trimStart(*charArrayOf())

    /**
     * Null, blank or whitespace-only group names fall back to "Channels", matching the
     * PendingM3UEntry default.
     */
    private fun String?.normalizedGroupName(): String {
        return this
            ?.let(::decodeXmlEntities)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "Channels"
    }

    /**
     * Builds a slug: accents are stripped via NFD, the text is lowercased, and runs of other
     * characters collapse to '-'. For example, "Séries & Films" becomes "series-films", and a name
     * with no letters or digits, such as "★★", becomes "channels".
     */
    private fun categoryId(name: String): String = Normalizer.normalize(name.trim(), Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .lowercase(Locale.US)
        .replace(Regex("[^a-z0-9]+"), "-")
        .trim(*charArrayOf('-'))
        .ifBlank { "channels" }

    private fun String.isPlaceholderTitle(): Boolean {
        return isBlank() || lowercase(Locale.US) in setOf("-", "", "null")
    }

    // The title is whatever follows the first comma that is not inside quotes.
    private fun String.extInfTitle(): String {
        // Commas inside quoted attribute values are skipped. For example, #EXTINF:-1 tvg-name="A,
        // B",News yields "News". With no comma outside quotes it returns "", so the caller falls
        // back to tvg-name.
        var quote: Char? = null
        for (index in indices) {
            val char = this[index]
            when {
                quote != null && char == quote -> quote = null
                quote == null && (char == '"' || char == '\'') -> quote = char
                quote == null && char == ',' -> return substring(index + 1).trim()
            }
        }
        return ""
    }

    /**
     * Keys are lowercased so lookups ignore case; if a key repeats, associate keeps the last
     * value. An empty quoted value ends up as "".
     */
    private fun attrs(line: String): Map<String, String> = ATTRIBUTE_PATTERN.findAll(line)
        .associate { match ->
            match.groupValues[1].lowercase(Locale.US) to match.groupValues.drop(2).firstOrNull { it.isNotEmpty() }.orEmpty()
        }

    /**
     * Example: "#EXTVLCOPT:http-user-agent=Foo" gives {User-Agent=Foo}. Options whose key isn't a
     * known header, or whose value is blank, give an empty map.
     */
    private fun vlcHeader(line: String): Map<String, String> {
        val option = line.substringAfter(":", "").trim()
        val key = option.substringBefore("=", "").trim().lowercase(Locale.US)
        val value = safeHeaderValue(option.substringAfter("=", ""))
        val name = normalizedHeaderName(key) ?: return emptyMap()
        val safeValue = value ?: return emptyMap()
        return mapOf(name to safeValue)
    }

    /**
     * The payload must be a JSON object. A nested "headers" object is used when present; otherwise
     * the top-level keys are read. Unparseable JSON, arrays and non-primitive values contribute
     * nothing.
     */
    private fun extHttpHeaders(line: String): Map<String, String> {
        val payload = line.substringAfter(":", "").trim()
        val root = runCatching { json.parseToJsonElement(payload) }
            .getOrNull()
            ?.let { it as? JsonObject }
            ?: return emptyMap()
        val headersObject = root["headers"] as? JsonObject ?: root
        return headersObject.mapNotNull { (key, value) ->
            val name = normalizedHeaderName(key) ?: return@mapNotNull null
            name to (headerText(value) ?: return@mapNotNull null)
        }.toMap()
    }

    /**
     * Only a property line mentioning stream_headers is read. For example,
     * "#KODIPROP:inputstream.adaptive.stream_headers=User-Agent=X&Referer=Y%20Z" gives
     * User-Agent=X and Referer="Y Z"; values are URL-decoded, names are not.
     */
    private fun kodiHeaders(line: String): Map<String, String> {
        val payload = line.substringAfter(":", "").substringAfter("=", "")
        val keyPart = line.lowercase(Locale.US)
        if (!keyPart.contains("stream_headers") || payload.isBlank()) return emptyMap()
        return payload.split("&")
            .mapNotNull { token ->
                val name = token.substringBefore("=", "").trim()
                val value = safeHeaderValue(urlDecode(token.substringAfter("=", "").trim()))
                val headerName = normalizedHeaderName(name) ?: return@mapNotNull null
                headerName to (value ?: return@mapNotNull null)
            }
            .toMap()
    }

    private fun streamLine(line: String, baseUrl: String?): StreamLine {
        val url = line.substringBefore("|").trim()
        val inlineHeaders = line.substringAfter("|", "").trim()
        return StreamLine(
            url = resolveAgainst(url, baseUrl),
            headers = if (inlineHeaders.isBlank()) emptyMap() else pipeHeaders(inlineHeaders)
        )
    }

    private fun resolveAgainst(value: String, baseUrl: String?): String {
        if (baseUrl.isNullOrBlank()) return value
        return runCatching { URL(URL(baseUrl), value).toString() }.getOrDefault(value)
    }

    private data class StreamLine(
        val url: String,
        val headers: Map<String, String> = emptyMap()
    )

    /**
     * Both names and values are URL-decoded here. Tokens lacking a known header name or a
     * non-blank value are dropped.
     */
    private fun pipeHeaders(payload: String): Map<String, String> = payload
        .split("&")
        .mapNotNull { token ->
            val key = urlDecode(token.substringBefore("=", "").trim())
            val value = safeHeaderValue(urlDecode(token.substringAfter("=", "").trim()))
            val name = normalizedHeaderName(key) ?: return@mapNotNull null
            name to (value ?: return@mapNotNull null)
        }
        .toMap()

    /**
     * Maps common spellings onto five canonical headers. Any other name returns null and is
     * discarded by every caller.
     */
    private fun normalizedHeaderName(name: String): String? = when (name.lowercase(Locale.US)) {
        "http-user-agent", "user-agent", "user_agent" -> "User-Agent"
        "http-referrer", "http-referer", "referer" -> "Referer"
        "referrer" -> "Referer"
        "http-origin" -> "Origin"
        "origin" -> "Origin"
        "http-cookie", "cookie" -> "Cookie"
        "http-authorization", "authorization" -> "Authorization"
        else -> null
    }

    /**
     * URLDecoder turns '+' into a space. Malformed percent escapes throw, and then the undecoded
     * text is kept.
     */
    private fun urlDecode(value: String): String = runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)

    /**
     * Only string, number or boolean primitives become header text; JSON null, objects and arrays
     * return null.
     */
    private fun headerText(element: JsonElement): String? {
        val primitive = element as? JsonPrimitive ?: return null
        return safeHeaderValue(primitive.contentOrNull ?: return null)
    }

    /**
     * Values containing CR or LF return null, so no header value spans lines; blank values also
     * return null.
     */
    private fun safeHeaderValue(value: String): String? {
        val cleanValue = value.trim()
        if (cleanValue.isBlank()) return null
        if (cleanValue.any { it == '\r' || it == '\n' }) return null
        return cleanValue
    }

    /**
     * Skips the regex when no '&' is present. Unknown names and numeric entities that don't decode
     * are left as written.
     */
    private fun decodeXmlEntities(text: String): String {
        if ('&' !in text) return text
        return XML_ENTITY_PATTERN.replace(text) { match ->
            val entity = match.groupValues[1]
            when (entity) {
                "amp" -> "&"
                "lt" -> "<"
                "gt" -> ">"
                "quot" -> "\""
                "apos" -> "'"
                else -> decodeNumericEntity(entity) ?: match.value
            }
        }
    }

    /**
     * "#x41" parses as hex 0x41 and "#65" as decimal 65, both giving "A". Digits that overflow
     * Int, hex letters in a decimal entity, or code points beyond the Unicode range return null.
     */
    private fun decodeNumericEntity(entity: String): String? {
        val codePoint = when {
            entity.startsWith("#x", ignoreCase = true) -> entity.substring(2).toIntOrNull(16)
            entity.startsWith("#") -> entity.substring(1).toIntOrNull()
            else -> null
        } ?: return null
        return if (Character.isValidCodePoint(codePoint)) String(Character.toChars(codePoint)) else null
    }

    /**
     * Restriction text is chosen in this order: an explicit restriction-region attribute, then a
     * flag whose value is neither a boolean nor a no-restriction word (region-restricted="US"
     * yields "US"), then "Blocked: …" or "Allowed: …" from the country lists. The entry counts as
     * restricted if any flag attribute is truthy or any of these produced text;
     * blocked-countries="none" produces neither.
     */
    private fun regionMetadata(attrs: Map<String, String>): RegionMetadata {
        val originRegion = attrs.firstMetadataValue(*ORIGIN_REGION_ATTRS)
        val explicitRestrictionFlag = attrs.firstMetadataValue(*RESTRICTION_FIELD_ATTRS)
        val blockedCountries = attrs.firstMetadataValue(*BLOCKED_COUNTRY_ATTRS)
            ?.takeUnless { it.isNoRestrictionText() }
        val allowedCountries = attrs.firstMetadataValue(*ALLOWED_COUNTRY_ATTRS)
            ?.takeUnless { it.isNoRestrictionText() }
        val restrictionRegion = attrs.firstMetadataValue(*RESTRICTION_REGION_ATTRS)
            ?: explicitRestrictionFlag?.takeIf {
                it.asExplicitBoolean() == null && !it.isNoRestrictionText()
            }
            ?: when {
                blockedCountries != null -> "Blocked: $blockedCountries"
                allowedCountries != null -> "Allowed: $allowedCountries"
                else -> null
            }
        val isRegionRestricted = attrs.anyMetadataBoolean(*RESTRICTION_FLAG_ATTRS) ||
            restrictionRegion != null ||
            blockedCountries != null ||
            allowedCountries != null

        return RegionMetadata(
            originRegion = originRegion,
            restrictionRegion = restrictionRegion,
            isRegionRestricted = isRegionRestricted
        )
    }

    /**
     * Names are tried in array order, so earlier spellings win. Blank values are skipped rather
     * than ending the search.
     */
    private fun Map<String, String>.firstMetadataValue(vararg names: String): String? = names
        .firstNotNullOfOrNull { name ->
            this[name]
                ?.let(::decodeXmlEntities)
                ?.trim()
                ?.takeIf { it.isNotBlank() }
        }

    /**
     * Checks every flag attribute, not only the first one present, so region-restricted="no"
     * together with geo-blocked="yes" still counts as restricted.
     */
    private fun Map<String, String>.anyMetadataBoolean(vararg names: String): Boolean = names.any { name ->
        this[name].asExplicitBoolean() == true
    }

    /**
     * Returns null for anything that isn't a recognized yes or no word, which regionMetadata uses
     * to tell a flag apart from a region name.
     */
    private fun String?.asExplicitBoolean(): Boolean? = when (this?.trim()?.lowercase(Locale.US)) {
        "1", "true", "yes", "y" -> true
        "0", "false", "no", "n" -> false
        else -> null
    }

    /**
     * Covers words meaning the content isn't limited, such as "worldwide" or "*", plus the
     * false-like "0" and "false"; values that match are discarded.
     */
    private fun String.isNoRestrictionText(): Boolean = trim().lowercase(Locale.US) in setOf("0", "false", "", "none", "all", "worldwide", "global", "*")

    private data class RegionMetadata(
        val originRegion: String? = null,
        val restrictionRegion: String? = null,
        val isRegionRestricted: Boolean = false
    )

    /**
     * Defaults equal the fallbacks used elsewhere, so a URL line with no preceding #EXTINF still
     * produces an "Untitled" item in "Channels".
     */
    private data class PendingM3UEntry(
        val name: String = "Untitled",
        val logo: String? = null,
        val group: String = "Channels",
        val headers: Map<String, String> = emptyMap(),
        val originRegion: String? = null,
        val restrictionRegion: String? = null,
        val isRegionRestricted: Boolean = false
    )

    /**
     * Checked in order, so dedicated origin keys take priority over the generic country and region
     * keys and the tvg- ones.
     */
    private val ORIGIN_REGION_ATTRS = arrayOf(
        "origin-region",
        "origin_region",
        "origin-country",
        "origin_country",
        "country",
        "region",
        "tvg-country",
        "tvg_country",
        "tvg-region",
        "tvg_region"
    )

    private val RESTRICTION_FIELD_ATTRS = arrayOf(
        "region-restricted",
        "region_restricted",
        "geo-blocked",
        "geo_blocked",
        "geoblocked",
        "is-region-restricted",
        "is_region_restricted",
        "is-geo-blocked",
        "is_geo_blocked"
    )

    /**
     * Same array as RESTRICTION_FIELD_ATTRS, so the text lookup and the boolean check read
     * identical attribute names.
     */
    private val RESTRICTION_FLAG_ATTRS = RESTRICTION_FIELD_ATTRS

    private val RESTRICTION_REGION_ATTRS = arrayOf(
        "restriction-region",
        "restriction_region",
        "restricted-region",
        "restricted_region",
        "region-restriction",
        "region_restriction",
        "geo-restriction",
        "geo_restriction",
        "restriction-country",
        "restriction_country",
        "restricted-country",
        "restricted_country"
    )

    private val BLOCKED_COUNTRY_ATTRS = arrayOf(
        "blocked-countries",
        "blocked_countries",
        "blocked-country",
        "blocked_country",
        "geo-blocked-countries",
        "geo_blocked_countries"
    )

    private val ALLOWED_COUNTRY_ATTRS = arrayOf(
        "allowed-countries",
        "allowed_countries",
        "allowed-country",
        "allowed_country",
        "whitelist-countries",
        "whitelist_countries"
    )
}
