/*
 * A predicate that matches a pair whose connection id equals the stored id. It ignores the pair's
 * string part.
 */
package com.example.firem3u.data

import com.example.firem3u.model.IptvConnection

private class ReleaseSeriesDetailsFromMemoryFilter(private val connectionId: String) : (Pair<IptvConnection, String>) -> Boolean {
    override fun invoke(it: Pair<IptvConnection, String>): Boolean = it.first.id == connectionId
}
