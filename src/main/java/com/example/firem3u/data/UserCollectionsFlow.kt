/*
 * Exposes the user's collections as a flow. Each collect call sends every upstream preferences
 * snapshot through a new UserCollectionsFlowCollector, which decodes it and emits one list.
 */
package com.example.firem3u.data

import com.example.firem3u.model.UserCollection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class UserCollectionsFlow(
    private val upstream: Flow<Preferences>,
    private val store: ConnectionStore,
) : Flow<List<UserCollection>> {
    override suspend fun collect(collector: FlowCollector<List<UserCollection>>) {
        upstream.collect(UserCollectionsFlowCollector(collector, store))
    }
}
