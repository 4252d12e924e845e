/*
 * Swaps the order values of the given collection and the entry at index − 1 in the order-sorted
 * list, then saves every collection. For orders 0, 1, 2 and index 2, the collection moves to order
 * 1.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.UserCollection

private class ReorderCollections(
    private val collections: List<UserCollection>,
    private val collection: UserCollection,
    private val index: Int,
    private val onSaveCollections: (List<UserCollection>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val sorted = collections.sortedWith(OrderComparator())
        // Requires index ≥ 1. At index 0 there is no earlier entry to swap with.
        val swapped = sorted[index - 1]
        val updated = sorted.map { item ->
            when (item.id) {
                swapped.id -> item.copy(order = collection.order)
                collection.id -> item.copy(order = swapped.order)
                else -> item
            }
        }
        onSaveCollections(updated)
    }
}
