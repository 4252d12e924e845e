package com.example.firem3u.model

/**
 * Declares no members, so an instance holds no state.
 */
class CatalogStateExternalSyntheticBackport0 {
}
