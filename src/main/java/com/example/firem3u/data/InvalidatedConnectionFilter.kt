/*
 * Predicate that matches a connection whose id equals the id given at construction.
 */
package com.example.firem3u.data

import com.example.firem3u.model.IptvConnection

internal class InvalidatedConnectionFilter(private val connectionId: String) : (IptvConnection) -> Boolean {
    override fun invoke(existing: IptvConnection): Boolean = existing.id == connectionId
}
