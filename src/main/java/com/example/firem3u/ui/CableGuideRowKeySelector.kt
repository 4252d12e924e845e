/*
 * Supplies list item keys from each row's channel personalization key and ignores the index. As an
 * object, it shares one instance.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.personalizationKey
import com.example.firem3u.model.EpgGridRow

internal object CableGuideRowKeySelector : (Int, EpgGridRow) -> Any {
    override fun invoke(index: Int, row: EpgGridRow): Any = row.channel.personalizationKey()
}
