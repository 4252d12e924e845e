/*
 * Wraps the repository's connection validation as a suspending function value and returns its
 * Result<Unit> unchanged.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.AppRepository
import com.example.firem3u.model.IptvConnection

internal class ValidateConnectionReference(
    private val repository: AppRepository,
) : suspend (IptvConnection) -> Result<Unit> {
    override suspend fun invoke(connection: IptvConnection): Result<Unit> {
        return repository.validateConnection(connection)
    }
}
