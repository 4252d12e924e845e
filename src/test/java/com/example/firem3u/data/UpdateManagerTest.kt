package com.example.firem3u.data

import android.app.Application
import android.content.Intent
import android.os.Looper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.UpdateServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = UpdateServer("updates.example", ByteArray(300_000) { (it % 251).toByte() }, versionCode = 40)
    private val repository = UpdateRepository(app, OkHttpClient(), "https://updates.example/update.json", "updates.example")

    @Before fun clearStore() = runBlocking { UpdateStore(app).clear() }

    @After fun stop() = server.close()

    private fun UpdateManager.await(done: (UpdateUiState) -> Boolean): UpdateUiState {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            state.value.takeIf(done)?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("state stayed ${state.value}")
    }

    @Test fun updateIsFoundDownloadedAndHandedToInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val manager = UpdateManager(app)
        manager.checkForUpdates()
        assertEquals(40L, manager.await { it.updateAvailable }.pending?.versionCode)

        manager.startUpdate(app)
        manager.await { it.phase == UpdatePhase.OpeningInstaller && shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.firem3u.app.updates/updates/update-40.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(server.apk.contentEquals(File(app.cacheDir, "updates/update-40.apk").readBytes()))
    }

    @Test fun noUpdateWhenVersionIsNotNewer() {
        server.versionCode = 39
        val manager = UpdateManager(app)
        manager.checkForUpdates()
        val state = manager.await { it.statusText.startsWith("You’re up to date") }
        assertFalse(state.updateAvailable)
    }

    @Test fun installedUpdateIsReconciledAndStagedFileDeleted() {
        val manifest = repository.fetchManifest()
        val apk = repository.downloadAndVerify(manifest.toPendingUpdate()) { _, _ -> }
        runBlocking { UpdateStore(app).save(manifest) }
        val manager = UpdateManager(app)
        manager.await { it.updateAvailable }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 40
        manager.reconcileInstalledVersion()
        manager.await { it.pending == null }
        assertNull(runBlocking { UpdateStore(app).pending.first() })
        // The staged file is deleted right after the stored entry is cleared.
        val deadline = System.currentTimeMillis() + 10_000
        while (apk.exists() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertFalse(apk.exists())
    }

    @Test fun wrongChecksumOrSizeIsRefused() {
        val pending = repository.fetchManifest().toPendingUpdate()
        assertThrows(UpdateException::class.java) {
            repository.downloadAndVerify(pending.copy(sha256 = "0".repeat(64))) { _, _ -> }
        }
        assertThrows(UpdateException::class.java) {
            repository.downloadAndVerify(pending.copy(sizeBytes = pending.sizeBytes!! - 1)) { _, _ -> }
        }
        assertFalse(File(app.cacheDir, "updates/update-40.apk").exists())
    }

    @Test fun manifestForAnotherPackageOrHostIsRefused() {
        server.packageName = "com.example.other"
        assertThrows(IllegalArgumentException::class.java) { repository.fetchManifest() }
        server.packageName = "com.firem3u.app"
        server.apkUrl = "https://mirror.example/firem3u.apk"
        assertThrows(IllegalArgumentException::class.java) { repository.fetchManifest() }
    }
}
