/*
 * Predicate that flags category count cache entries whose items lookup currently returns null.
 */
package com.example.firem3u.data

private object CachedCategoryItemsMissing : (CategoryCountCacheEntry) -> Boolean {
    override fun invoke(entry: CategoryCountCacheEntry) = entry.items.get() == null
}
