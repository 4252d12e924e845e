package com.example.firem3u.ui

import kotlin.jvm.functions.Function1

/** Mapeia o índice para a chave do item correspondente. */
internal class IndexedKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    /**
     * The index must be within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
