/*
 * A predicate that matches a connection whose id equals the stored connection id.
 */
package com.example.firem3u.data

import com.example.firem3u.model.IptvConnection

private class ReleaseCatalogsFromMemoryFilter(private val connectionId: String) : (IptvConnection) -> Boolean {
    override fun invoke(it: IptvConnection): Boolean = it.id == connectionId
}
