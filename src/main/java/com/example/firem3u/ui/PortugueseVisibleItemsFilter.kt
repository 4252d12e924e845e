/*
 * Returns a new list of the items the predicate accepts, in their original order. Empty input
 * gives an empty list.
 */
package com.example.firem3u.ui

private suspend fun <T> portugueseVisibleItemsFilter(
    items: List<T>,
    matches: (T) -> Boolean
): List<T> {
    val filtered = ArrayList<T>()
    for (item in items) {
        if (matches(item)) filtered.add(item)
    }
    return filtered
}
