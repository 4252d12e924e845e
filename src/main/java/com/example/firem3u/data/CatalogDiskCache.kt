/*
 * Keeps live, movie and series catalogs on disk, one file per catalog kind and connection, named
 * from a SHA-256 hash of the connection id. Writes wrap the catalog in an entry with a version,
 * the connection fingerprint and the save time, gzip its JSON, Base64 it behind a prefix, pass it
 * through protectPayload and replace the file atomically. Reads reverse that through
 * revealPayload, still accept plain JSON, and delete any file that cannot be decoded, has an
 * unsupported version or has a fingerprint that no longer matches. All reads and writes run on the
 * IO dispatcher, serialized by one mutex.
 */
package com.example.firem3u.data

import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.SeriesCatalogState
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream

/**
 * protectPayload and revealPayload are applied to the whole stored text and default to identity; a
 * null from revealPayload makes the file count as unreadable. onWriteFailure sees every failed
 * write, and nowMs and maxAgeMs drive expiry.
 */
class CatalogDiskCache(
    cacheRoot: File,
    private val protectPayload: (String) -> String = { it },
    private val revealPayload: (String) -> String? = { it },
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val maxAgeMs: Long = DEFAULT_MAX_AGE_MS,
    private val onWriteFailure: (Throwable) -> Unit = { }
) {
    private val directory = File(cacheRoot, DIRECTORY_NAME)
    // encodeDefaults makes each file carry its version field even when it equals the default, and
    // ignoreUnknownKeys lets entries with extra fields still decode.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    private val diskLock = Mutex()

    // Runs the block on the IO dispatcher while holding the disk lock.
    private suspend fun <T> diskOperation(block: () -> T): T =
        withContext(Dispatchers.IO) {
            // Mutex is not reentrant, so a block must never call diskOperation again or it waits
            // on itself.
            diskLock.withLock { block() }
        }

    suspend fun read(connection: IptvConnection, allowExpired: Boolean = false): CatalogState? =
        readEntry(connection, allowExpired)?.value

    suspend fun readMovies(connection: IptvConnection, allowExpired: Boolean = false): CatalogState? =
        readMoviesEntry(connection, allowExpired)?.value

    suspend fun readEntry(
        connection: IptvConnection,
        allowExpired: Boolean = false
    ): CatalogCacheEntry<CatalogState>? =
        readPlaybackEntry(connection, CatalogKind.LIVE, allowExpired)

    suspend fun readMoviesEntry(
        connection: IptvConnection,
        allowExpired: Boolean = false
    ): CatalogCacheEntry<CatalogState>? =
        readPlaybackEntry(connection, CatalogKind.MOVIES, allowExpired)

    // An invalid entry is deleted here, so it is never read again; a valid but expired one is kept
    // on disk and only filtered out unless allowExpired is set.
    private suspend fun readPlaybackEntry(
        connection: IptvConnection,
        kind: CatalogKind,
        allowExpired: Boolean
    ): CatalogCacheEntry<CatalogState>? = diskOperation {
        val file = fileFor(connection.id, kind)
        val entry = decodePlayback(file)
        if (entry == null) null
        else if (!entry.isValidFor(connection, kind)) {
            file.delete()
            null
        } else entry.toCacheEntry(allowExpired)
    }

    // The Result is discarded; failures still reach onWriteFailure inside writePlaybackResult.
    suspend fun write(connection: IptvConnection, state: CatalogState) {
        writeResult(connection, state)
    }

    suspend fun writeMovies(connection: IptvConnection, state: CatalogState) {
        writeMoviesResult(connection, state)
    }

    suspend fun writeResult(connection: IptvConnection, state: CatalogState): Result<Unit> =
        diskOperation {
            writePlaybackResult(connection, CatalogKind.LIVE, state)
        }

    suspend fun writeMoviesResult(connection: IptvConnection, state: CatalogState): Result<Unit> =
        diskOperation {
            writePlaybackResult(connection, CatalogKind.MOVIES, state)
        }

    private fun writePlaybackResult(
        connection: IptvConnection,
        kind: CatalogKind,
        state: CatalogState
    ): Result<Unit> {
        val result = runCatching {
            val entry = PlaybackEntry(
                connectionFingerprint = connection.fingerprint(),
                savedAtMs = nowMs(),
                catalog = state
            )
            val payload = encodeCompressed(entry, PlaybackEntry.serializer())
            writeAtomically(fileFor(connection.id, kind), protectPayload(payload))
        }
        // The callback runs inside its own runCatching, so an exception it throws cannot replace
        // the original failure in the returned Result.
        result.onFailure { failure -> runCatching { onWriteFailure(failure) } }
        return result
    }

    suspend fun readSeries(
        connection: IptvConnection,
        allowExpired: Boolean = false
    ): SeriesCatalogState? =
        readSeriesEntry(connection, allowExpired)?.value

    suspend fun readSeriesEntry(
        connection: IptvConnection,
        allowExpired: Boolean = false
    ): CatalogCacheEntry<SeriesCatalogState>? = diskOperation {
        val file = fileFor(connection.id, CatalogKind.SERIES)
        val entry = decodeSeries(file)
        if (entry == null) null
        else if (!entry.isValidFor(connection)) {
            file.delete()
            null
        } else entry.toCacheEntry(allowExpired)
    }

    suspend fun writeSeries(connection: IptvConnection, state: SeriesCatalogState) {
        writeSeriesResult(connection, state)
    }

    // Same write path as writePlaybackResult, with failure reporting done by reportWriteFailure.
    suspend fun writeSeriesResult(connection: IptvConnection, state: SeriesCatalogState): Result<Unit> =
        diskOperation {
            reportWriteFailure {
                val entry = SeriesEntry(
                    connectionFingerprint = connection.fingerprint(),
                    savedAtMs = nowMs(),
                    catalog = state
                )
                val payload = encodeCompressed(entry, SeriesEntry.serializer())
                writeAtomically(fileFor(connection.id, CatalogKind.SERIES), protectPayload(payload))
            }
        }

    // Deletes the catalog file and any leftover .bak file for every kind, without taking the disk
    // lock.
    fun remove(connectionId: String) {
        CatalogKind.entries.forEach { kind ->
            fileFor(connectionId, kind).delete()
            backupFileFor(connectionId, kind).delete()
        }
    }

    private fun decodePlayback(file: File): PlaybackEntry? =
        decodeFile(
            file,
            { encoded -> decodeCompressed(encoded, PlaybackEntry.serializer()) },
            { encoded -> json.decodeFromString(PlaybackEntry.serializer(), encoded) }
        )

    private fun decodeSeries(file: File): SeriesEntry? =
        decodeFile(
            file,
            { encoded -> decodeCompressed(encoded, SeriesEntry.serializer()) },
            { encoded -> json.decodeFromString(SeriesEntry.serializer(), encoded) }
        )

    // Compressed payloads carry a prefix; anything else is read as plain JSON. Unreadable files are deleted.
    private fun <T> decodeFile(
        file: File,
        decodeV2: (String) -> T,
        decodeV1: (String) -> T
    ): T? {
        if (!file.isFile) return null
        val result = runCatching {
            val protectedPayload = file.readText(Charsets.UTF_8)
            val jsonPayload = revealPayload(protectedPayload)
                ?: throw IllegalArgumentException("Cache could not be decrypted")
            // Text with the prefix goes through Base64 and gzip, and anything else is parsed
            // directly as JSON.
            if (jsonPayload.startsWith(COMPRESSED_PREFIX)) decodeV2(jsonPayload) else decodeV1(jsonPayload)
        }
        // Any failure, whether a read error, a null from revealPayload or bad JSON, deletes the
        // file, so the next write starts clean.
        if (result.isFailure) {
            file.delete()
            return null
        }
        return result.getOrNull()
    }

    // Live entries accept versions 1 to 3, while movie entries need version 3; for example, a
    // movies file saved with version 2 fails here and is deleted by the caller.
    private fun PlaybackEntry.isValidFor(connection: IptvConnection, kind: CatalogKind) =
        version in SUPPORTED_CACHE_VERSIONS &&
            (kind == CatalogKind.LIVE || version >= LANGUAGE_FILTER_CACHE_VERSION) &&
            connectionFingerprint == connection.fingerprint()

    // Series entries need version 3, the same as movies, plus a matching fingerprint.
    private fun SeriesEntry.isValidFor(connection: IptvConnection) =
        version in SUPPORTED_CACHE_VERSIONS &&
            version >= LANGUAGE_FILTER_CACHE_VERSION &&
            connectionFingerprint == connection.fingerprint()

    // Expired entries come back with isExpired set only when allowExpired is true, and otherwise
    // come back as null.
    private fun PlaybackEntry.toCacheEntry(allowExpired: Boolean): CatalogCacheEntry<CatalogState>? {
        val expired = isExpired(savedAtMs)
        return if (expired && !allowExpired) null else CatalogCacheEntry(catalog, savedAtMs, expired)
    }

    private fun SeriesEntry.toCacheEntry(allowExpired: Boolean): CatalogCacheEntry<SeriesCatalogState>? {
        val expired = isExpired(savedAtMs)
        return if (expired && !allowExpired) null else CatalogCacheEntry(catalog, savedAtMs, expired)
    }

    // Expiry is inclusive: with the six-hour default of 21,600,000 ms, an entry saved at 1,000 is
    // expired at exactly 21,601,000.
    private fun isExpired(savedAtMs: Long): Boolean = nowMs() - savedAtMs >= maxAgeMs

    // The gzip stream is closed when its use block ends, before toByteArray runs, so the trailer
    // is included in the bytes.
    private fun <T> encodeCompressed(value: T, serializer: SerializationStrategy<T>): String {
        val bytes = ByteArrayOutputStream().use { output ->
            GZIPOutputStream(output).use { gzip ->
                json.encodeToStream(serializer, value, gzip)
            }
            output.toByteArray()
        }
        return COMPRESSED_PREFIX + encodeBase64(bytes)
    }

    private fun <T> decodeCompressed(payload: String, deserializer: DeserializationStrategy<T>): T {
        // Strips the prefix, then Base64-decodes with NO_WRAP to match encodeBase64.
        val compressed = decodeBase64(payload.substring(COMPRESSED_PREFIX.length))
        return GZIPInputStream(ByteArrayInputStream(compressed)).use { gzip ->
            json.decodeFromStream(deserializer, gzip)
        }
    }

    // Writes to a temp file in the same directory, syncs it to storage, then swaps it into place,
    // so readers see either the old file or the complete new one.
    private fun writeAtomically(target: File, payload: String) {
        if (!directory.exists() && !directory.mkdirs()) error("Could not create catalog cache directory")
        val temporary = File.createTempFile(target.name, ".tmp", directory)
        var committed = false
        try {
            FileOutputStream(temporary).use { output ->
                output.write(payload.toByteArray(Charsets.UTF_8))
                output.fd.sync()
            }
            replaceFile(temporary, target)
            committed = true
        } finally {
            // If writing or replacing throws, the temp file is removed and the exception
            // propagates to the caller's runCatching.
            if (!committed) temporary.delete()
        }
        temporary.delete()
    }

    private fun replaceFile(temporary: File, target: File) {
        // A plain rename is tried first; the backup dance below only runs when that rename fails.
        if (temporary.renameTo(target)) return
        val backup = File(target.parentFile, "${target.name}.bak")
        backup.delete()
        // The old file is moved aside to "<name>.bak", the same name backupFileFor builds, so
        // remove can clean up a leftover one.
        if (target.exists() && !target.renameTo(backup)) error("Could not prepare existing catalog cache")
        try {
            if (!temporary.renameTo(target)) error("Could not replace catalog cache")
            backup.delete()
        } catch (error: Throwable) {
            // Restores the old file only if the new one never landed, then rethrows so the write
            // is reported as failed.
            if (!target.exists()) backup.renameTo(target)
            throw error
        }
    }

    private fun reportWriteFailure(block: () -> Unit): Result<Unit> {
        val result = runCatching(block)
        result.onFailure { failure -> runCatching { onWriteFailure(failure) } }
        return result
    }

    // The name is the kind prefix plus 64 hex characters, for example "series-<hash>.json", so ids
    // never appear in file names.
    private fun fileFor(connectionId: String, kind: CatalogKind): File =
        File(directory, "${kind.filePrefix}-${connectionId.sha256()}.json")

    private fun backupFileFor(connectionId: String, kind: CatalogKind): File =
        File(directory, "${kind.filePrefix}-${connectionId.sha256()}.json.bak")

    // The prefix keeps the three kinds for one connection in separate files.
    private enum class CatalogKind(val filePrefix: String) {
        LIVE("live"),
        MOVIES("movies"),
        SERIES("series")
    }

    // Shared by live and movie catalogs and told apart only by file name.
    @Serializable
    private data class PlaybackEntry(
        val version: Int = CACHE_VERSION,
        val connectionFingerprint: String,
        val savedAtMs: Long,
        val catalog: CatalogState
    )

    @Serializable
    private data class SeriesEntry(
        val version: Int = CACHE_VERSION,
        val connectionFingerprint: String,
        val savedAtMs: Long,
        val catalog: SeriesCatalogState
    )

    companion object {
        private const val DIRECTORY_NAME = "catalogs"
        private const val LEGACY_CACHE_VERSION = 1
        private const val LANGUAGE_FILTER_CACHE_VERSION = 3
        /**
         * Raising CACHE_VERSION above 3 also widens SUPPORTED_CACHE_VERSIONS, while isValidFor
         * still demands at least 3 for movies and series.
         */
        private const val CACHE_VERSION = LANGUAGE_FILTER_CACHE_VERSION
        private val SUPPORTED_CACHE_VERSIONS = LEGACY_CACHE_VERSION..CACHE_VERSION
        /**
         * Marks compressed payloads; decodeFile uses it to choose the decoder, and
         * decodeCompressed strips exactly its length.
         */
        private const val COMPRESSED_PREFIX = "firem3u-cache:v2:gzip-base64:"
        /**
         * Six hours in milliseconds, 21,600,000.
         */
        const val DEFAULT_MAX_AGE_MS = 6L * 60L * 60L * 1_000L
    }
}

/** A catalog read from disk with the time it was saved; an expired entry is only returned when asked for. */
data class CatalogCacheEntry<T>(
    val value: T,
    val savedAtMs: Long,
    val isExpired: Boolean,
)

/**
 * Each of the 32 digest bytes becomes two lowercase hex digits.
 */
private fun String.sha256(): String = MessageDigest.getInstance("SHA-256")
    .digest(toByteArray(Charsets.UTF_8))
    .joinToString("") { "%02x".format(it) }

/**
 * NO_WRAP keeps the output on a single line with no line breaks.
 */
private fun encodeBase64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

private fun decodeBase64(text: String): ByteArray = Base64.decode(text, Base64.NO_WRAP)
