/*
 * Brings the Robolectric device into the state MainActivity expects, then tears the service down
 * afterwards. before runs every step inside runBlocking, so the suspend prepare block finishes
 * before the test body starts, and after destroys the service created there.
 */
package com.example.firem3u

import android.content.ComponentName
import android.content.Intent
import androidx.datastore.preferences.core.edit
import androidx.media3.session.MediaSessionService
import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.data.WeatherStore
import com.example.firem3u.data.fireM3UStore
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
import kotlinx.coroutines.runBlocking
import com.example.firem3u.service.PlaybackService
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.AndroidKeyStoreProvider

/**
 * The device before MainActivity starts (chain it outside the compose rule): the keystore stand-in, the playback
 * service bound as the system would bind it for a MediaController, empty app data, then [prepare] on the app's
 * own store (save connections, favourites, …).
 */
class AppSetup(private val prepare: suspend ConnectionStore.() -> Unit = {}) : ExternalResource() {
    lateinit var service: ServiceController<PlaybackService>

    override fun before() = runBlocking {
        // Installed first, because the ConnectionStore used by prepare below encrypts what it
        // saves.
        AndroidKeyStoreProvider.install()
        val context = RuntimeEnvironment.getApplication()
        service = Robolectric.buildService(PlaybackService::class.java).create()
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        // The binder from onBind is registered with the shadow application, so a later bindService
        // to PlaybackService receives it directly.
        shadowOf(context).setComponentNameAndServiceForBindService(ComponentName(context, PlaybackService::class.java), binder)
        // Both stores are cleared before prepare runs, so prepare writes into empty data and
        // nothing carries over between tests.
        context.fireM3UStore.edit { it.clear() }
        WeatherStore(context).clear()
        ConnectionStore(context).prepare()
    }

    override fun after() {
        service.destroy()
    }

    companion object {
        val DEMO = IptvConnection("demo-movies-series", "Demo Movies & Series", ConnectionType.DEMO)
    }
}
