/*
 * Maps each guide row to its channel's id, one key per channel.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.EpgGridRow

/** Chave estável por canal. */
internal object ChannelIdKey : Function1<EpgGridRow, Any> {
    override fun invoke(row: EpgGridRow): Any = row.channel.id
}
