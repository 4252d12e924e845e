/*
 * Cleans up a weather DisposableEffect by removing its lifecycle observer and then telling the
 * weather repository to pause.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.firem3u.data.WeatherRepository

internal class WeatherObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val weatherRepository: WeatherRepository,
) : DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Called after the observer is removed, so no further lifecycle event can reach it once
        // pausing starts.
        weatherRepository.onPause()
    }
}
