package com.example.firem3u.ui

import com.example.firem3u.model.EpgGridRow
import kotlin.jvm.functions.Function1

/** Sem tipo de conteúdo por item. */
internal object ChannelContentType : Function1<EpgGridRow, Nothing?> {
    /**
     * Returning null puts every row into one content type for reuse.
     */
    override fun invoke(row: EpgGridRow): Nothing? = null
}
