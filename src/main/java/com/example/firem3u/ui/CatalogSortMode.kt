/*
 * Three sort modes with display labels; next() cycles Original, A-Z, Z-A, then wraps around.
 */
package com.example.firem3u.ui

enum class CatalogSortMode(val label: String) {
    ORIGINAL("Original"),
    TITLE_ASC("A-Z"),
    TITLE_DESC("Z-A"),
    ;

    fun next(): CatalogSortMode = when (this) {
        ORIGINAL -> TITLE_ASC
        TITLE_ASC -> TITLE_DESC
        TITLE_DESC -> ORIGINAL
    }
}
