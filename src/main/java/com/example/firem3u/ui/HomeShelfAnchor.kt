/*
 * Records a focus position on the home screen as shelf id, item key and index.
 */
package com.example.firem3u.ui

data class HomeShelfAnchor(
    val shelfId: String,
    val itemKey: String,
    val index: Int,
)
