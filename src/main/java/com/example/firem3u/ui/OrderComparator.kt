/*
 * Sorts user collections in ascending order of their order field.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.UserCollection

internal class OrderComparator : Comparator<UserCollection> {
    override fun compare(a: UserCollection, b: UserCollection): Int = compareValues(a.order, b.order)
}
