/*
 * Callback that receives one collection and discards it with no effect.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.UserCollection

internal object CatalogCollectionNoOp : (UserCollection) -> Unit {
    override fun invoke(collection: UserCollection) = Unit
}
