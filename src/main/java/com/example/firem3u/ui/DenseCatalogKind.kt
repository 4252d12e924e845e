/*
 * Declares the two dense catalog kinds, POSTERS and LIVE, as plain stateless constants.
 */
package com.example.firem3u.ui

enum class DenseCatalogKind {
    POSTERS,
    LIVE
}
