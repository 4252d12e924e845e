/*
 * Callback that takes a list of collections and ignores it.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.UserCollection

internal object CatalogCollectionListNoOp : (List<UserCollection>) -> Unit {
    override fun invoke(collections: List<UserCollection>) = Unit
}
