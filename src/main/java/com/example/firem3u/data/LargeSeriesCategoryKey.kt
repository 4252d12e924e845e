/*
 * Key function giving a series item's category id, which may be null.
 */
package com.example.firem3u.data

import com.example.firem3u.model.SeriesItem

private object LargeSeriesCategoryKey : (SeriesItem) -> String? {
    override fun invoke(series: SeriesItem) = series.categoryId
}
