/*
 * Memoizes one built index per key and reuses it only while the caller passes the very same
 * catalog instance. indexFor checks the cache under the lock and runs the build outside it. It
 * then stores the result only if nothing was removed or cleared in the meantime and the retention
 * token still matches. Callers can read retentionToken before starting longer work, so that a bulk
 * removal in between keeps stale results out of the cache.
 */
package com.example.firem3u.data

import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

// Caches one derived index per key; a build that races with a mutation is returned but not stored.
internal class DerivedSearchIndexCache<K, C, I> {
    private data class Entry<C, I>(
        val catalog: C,
        val index: I,
    )

    private val lock = Any()
    private val entries = HashMap<K, Entry<C, I>>()
    /**
     * generation is bumped by every mutation. evictionGeneration is bumped only by removeKeys and
     * clear, so remove(key) leaves outstanding retention tokens valid.
     */
    private var generation = 0L
    private var evictionGeneration = 0L

    suspend fun indexFor(
        key: K,
        catalog: C,
        retentionToken: Long = retentionToken(),
        build: suspend (C) -> I,
    ): I {
        coroutineContext.ensureActive()
        val startingGeneration = synchronized(lock) {
            val existing = entries[key]
            // The check uses identity (===), so an equal but distinct catalog triggers a rebuild.
            if (existing != null && existing.catalog === catalog) return existing.index
            generation
        }
        val built = build(catalog)
        coroutineContext.ensureActive()
        return synchronized(lock) {
            if (generation != startingGeneration || evictionGeneration != retentionToken) return@synchronized built
            val existing = entries[key]
            if (existing != null && existing.catalog === catalog) {
                existing.index?.let { return@synchronized it }
            }
            entries[key] = Entry(catalog, built)
            built
        }
    }

    fun remove(key: K) {
        synchronized(lock) {
            generation++
            entries.remove(key)
        }
    }

    fun retentionToken(): Long = synchronized(lock) { evictionGeneration }

    fun removeKeys(matches: (K) -> Boolean): Boolean = synchronized(lock) {
        generation++
        evictionGeneration++
        entries.keys.removeAll(matches)
    }

    fun clear() {
        synchronized(lock) {
            generation++
            evictionGeneration++
            entries.clear()
        }
    }

    /** Approximate searchable items retained by this cache. */
    fun retainedItemCount(size: (C) -> Int): Long = synchronized(lock) {
        entries.values.sumOf { entry -> size(entry.catalog).toLong() }
    }
}
