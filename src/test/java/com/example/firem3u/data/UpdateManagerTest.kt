/*
 * Tests the update flow: UpdateRepository fetches a manifest from a stub UpdateServer and
 * downloads and verifies the package, and UpdateManager publishes progress as a state value that
 * the tests poll. PackageArchiveShadow supplies package archives signed by named keys. Before each
 * test the update store is cleared and the installed app's signer is registered, so every test
 * starts with no pending update. The server advertises version code 40 unless a test changes it,
 * and downloads are staged in the cache directory as updates/update-40.apk.
 */
package com.example.firem3u.data

import android.app.Application
import android.os.Looper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.PackageArchiveShadow
import stubs.UpdateServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [PackageArchiveShadow::class])
class UpdateManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private var server = UpdateServer("updates.example", PackageArchiveShadow.apk("app"), versionCode = 40)
    /**
     * The last argument is the host the manifest's package URL must use; the final test shows a
     * package URL on another host being refused.
     */
    private val repository = UpdateRepository(app, OkHttpClient(), "https://updates.example/update.json", "updates.example")

    @Before fun setUp() = runBlocking {
        UpdateStore(app).clear()
        PackageArchiveShadow.registerInstalledSigner(app)
    }

    @After fun stop() = server.close()

    /**
     * Polls up to 500 times, about 20 ms apart (roughly ten seconds), running pending main-looper
     * tasks each time, and returns the first state that satisfies done; otherwise it fails and
     * reports the last state.
     */
    private fun UpdateManager.await(done: (UpdateUiState) -> Boolean): UpdateUiState {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            state.value.takeIf(done)?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("state stayed ${state.value}")
    }

    @Test fun anUpdateSignedByAnotherKeyStopsWithTheVerificationErrorAndNoInstaller() {
        // The server is replaced by one that serves, at the same version, an archive signed by a
        // different key.
        server.close()
        server = UpdateServer("updates.example", PackageArchiveShadow.apk("other"), versionCode = 40)
        // Install permission is granted, so only the signature check can stop the installer from
        // starting.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val manager = UpdateManager(app)
        manager.checkForUpdates()
        manager.await { it.updateAvailable }

        manager.startUpdate(app)
        assertEquals("The downloaded update failed verification.", manager.await { it.isError }.statusText)
        assertNull(shadowOf(app).peekNextStartedActivity())
        // The rejected download is not left in the staging folder.
        assertFalse(File(app.cacheDir, "updates/update-40.apk").exists())
    }

    @Test fun noUpdateWhenVersionIsNotNewer() {
        // With the advertised version lowered to 39, the check ends with the up-to-date message
        // and no update is offered.
        server.versionCode = 39
        val manager = UpdateManager(app)
        manager.checkForUpdates()
        val state = manager.await { it.statusText.startsWith("You’re up to date") }
        assertFalse(state.updateAvailable)
    }

    @Test fun installedUpdateIsReconciledAndStagedFileDeleted() {
        val manifest = repository.fetchManifest()
        // Downloading the package and saving the manifest before the manager is created means it
        // starts with an update already pending.
        val apk = repository.downloadAndVerify(manifest.toPendingUpdate()) { _, _ -> }
        runBlocking { UpdateStore(app).save(manifest) }
        val manager = UpdateManager(app)
        manager.await { it.updateAvailable }
        // Raising the installed version code to 40 makes the staged update count as installed.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 40
        manager.reconcileInstalledVersion()
        manager.await { it.pending == null }
        assertNull(runBlocking { UpdateStore(app).pending.first() })
        // The staged file is deleted right after the stored entry is cleared.
        val deadline = System.currentTimeMillis() + 10_000
        // Deletion is not finished when the stored entry clears, so the test polls for up to ten
        // seconds.
        while (apk.exists() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertFalse(apk.exists())
    }

    @Test fun wrongChecksumOrSizeIsRefused() {
        val pending = repository.fetchManifest().toPendingUpdate()
        // With the checksum replaced, or the size one byte short, downloadAndVerify throws
        // UpdateException, and no staged file is left afterwards.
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
        // A manifest naming another package is refused with IllegalArgumentException, and so is
        // one whose package URL is on another host.
        assertThrows(IllegalArgumentException::class.java) { repository.fetchManifest() }
        server.packageName = "com.firem3u.app"
        server.apkUrl = "https://mirror.example/firem3u.apk"
        assertThrows(IllegalArgumentException::class.java) { repository.fetchManifest() }
    }
}
