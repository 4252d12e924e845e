package com.example.firem3u.data

import java.lang.ref.WeakReference

/** Category counts cached for one list instance, held weakly so the list can still be collected. */
internal class CategoryCountCacheEntry(
    val items: WeakReference<List<*>>,
    val counts: Map<String?, Int>,
)
