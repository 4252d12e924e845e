/*
 * Counts of catalog snapshots, catalog items, search documents and series details held in memory.
 */
package com.example.firem3u.data

data class RepositoryMemoryCounts(
    val catalogSnapshots: Int,
    val catalogItems: Long,
    val searchDocuments: Long,
    val seriesDetails: Int,
)
