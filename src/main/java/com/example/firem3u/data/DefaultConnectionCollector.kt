/*
 * Forwards the default connection id read from each Preferences snapshot, emitting null whenever
 * the key is absent.
 */
package com.example.firem3u.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DefaultConnectionCollector<T>(
    private val collector: FlowCollector<String?>,
    private val store: ConnectionStore
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        collector.emit(preferences[store.defaultConnectionKey])
    }
}
