/*
 * Checks a remote manifest for a newer build of this app, keeps the offered build as a stored
 * pending record, downloads and verifies its APK, and hands it to the system installer.
 * UpdateManager drives this through UpdateRepository for network and file work and UpdateStore for
 * the pending record, and it publishes every step as an UpdateUiState in a StateFlow. Its public
 * calls run as coroutines on an IO scope. launchExclusive lets only one of them run at a time, so
 * a call made while another is active is dropped. Version comparisons use the installed package's
 * long version code against the pending or manifest version code. Top-level helpers validate
 * manifests, check URLs and compute hex certificate digests.
 */
package com.example.firem3u.data

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

internal const val MAX_UPDATE_APK_BYTES = 262144000L
const val UPDATE_APK_HOST = "app-updates.example"
internal const val UPDATE_APK_MIME_TYPE = "application/vnd.android.package-archive"
const val UPDATE_MANIFEST_URL = "https://app-updates.example/update.json"
const val UPDATE_PACKAGE_NAME = "com.firem3u.app"

/**
 * The delegate yields one DataStore per process for this file name, so every caller shares the
 * same preferences file.
 */
internal val Context.fireM3UUpdateStore: DataStore<Preferences> by preferencesDataStore(name = "firem3u_updates")

/**
 * Every failed rule throws IllegalArgumentException with the same generic message. The rules are a
 * positive version code and a non-blank name, the expected package name, an APK URL accepted by
 * isApprovedUrl, and, when present, a positive size and a 64-character hex SHA-256.
 */
fun validateUpdateManifest(
    manifest: UpdateManifest,
    approvedHost: String = UPDATE_APK_HOST,
) {
    require(manifest.versionCode > 0 && manifest.versionName.isNotBlank()) { "Update information is unavailable right now." }
    require(
        manifest.packageName == UPDATE_PACKAGE_NAME &&
            isApprovedUrl(manifest.apkUrl.toHttpUrlOrNull(), approvedHost),
    ) { "Update information is unavailable right now." }
    // A null size passes, because null?.let gives null and null != false is true; a size of 0
    // gives false and fails.
    require(manifest.sizeBytes?.let { it > 0 } != false) { "Update information is unavailable right now." }
    // Upper- and lower-case hex digits both pass, and a null digest is allowed.
    require(manifest.sha256 == null || manifest.sha256.matches(Regex("[0-9a-fA-F]{64}"))) {
        "Update information is unavailable right now."
    }
}

/**
 * Returns false when the URL failed to parse (null), for any non-https scheme, for another host
 * and for a non-default port. OkHttp reports 443 for an https URL with no explicit port, so only
 * an explicit other port such as 8443 fails that check. HttpUrl lowercases the host, and the
 * comparison is exact, so a subdomain fails.
 */
internal fun isApprovedUrl(
    url: HttpUrl?,
    approvedHost: String,
): Boolean {
    url ?: return false
    return url.scheme == "https" && url.host == approvedHost && url.port == 443
}

/**
 * Carries over the version, URL, digest and size; the manifest's package name is not kept.
 */
internal fun UpdateManifest.toPendingUpdate(): PendingUpdate = PendingUpdate(
    versionCode = versionCode,
    versionName = versionName,
    apkUrl = apkUrl,
    sha256 = sha256,
    sizeBytes = sizeBytes,
)

/**
 * On API 28+ this reads longVersionCode, which includes the major version in its upper 32 bits;
 * older releases only have the int versionCode, which is widened to Long.
 */
internal fun longVersionCodeCompat(info: PackageInfo): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    info.longVersionCode
} else {
    @Suppress("DEPRECATION") info.versionCode.toLong()
}

/**
 * Returns the lowercase hex SHA-256 of each signing certificate's bytes, and identical
 * certificates collapse in the set. Throws IllegalStateException when no certificate is present,
 * for example when the PackageInfo was fetched without the signing flags.
 */
internal fun certificateDigests(packageInfo: PackageInfo): Set<String> {
    val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo.signingInfo?.apkContentsSigners
    } else {
        @Suppress("DEPRECATION") packageInfo.signatures
    }?.toList().orEmpty()
    check(signatures.isNotEmpty()) { "The APK signing certificate could not be read." }
    return signatures.map { signature ->
        MessageDigest.getInstance("SHA-256")
            .digest(signature.toByteArray())
            .toHexString()
    }.toSet()
}

/**
 * Formats each byte as two lowercase hex digits. A negative byte prints as its unsigned value, so
 * -1 gives "ff", and a 32-byte digest gives 64 characters.
 */
internal fun ByteArray.toHexString(): String = joinToString(separator = "") { byte -> "%02x".format(byte) }

class UpdateManager(
    context: Context,
    httpClient: OkHttpClient = XtreamApi.applicationClient(),
    manifestUrl: String = "https://updates.example/update.json",
    approvedHost: String = "updates.example",
) {
    /**
     * The application context is used so these fields don't hold on to an Activity passed to the
     * constructor.
     */
    private val appContext = context.applicationContext
    private val packageManager = appContext.packageManager
    private val store = UpdateStore(appContext)
    private val repository = UpdateRepository(
        context = appContext,
        httpClient = httpClient,
        manifestUrl = manifestUrl,
        approvedHost = approvedHost,
    )
    /**
     * SupervisorJob keeps one failed task from cancelling the scope, so the pending-record
     * collector and later tasks keep running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the task that launchExclusive is running; null or a finished job means a new task may
     * start.
     */
    private val activeJob = MutableStateFlow<Job?>(null)
    /**
     * The first state is built synchronously with no pending update; the collector in init then
     * fills in a stored one.
     */
    private val _state = MutableStateFlow(initialState())
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()

    init {
        // Keep the ready state in sync with the stored pending update while no task is running.
        scope.launch {
            // While the state reports busy, emitted records are ignored so that a running task's
            // progress isn't replaced; the task writes its own final state instead.
            store.pending.collect { update ->
                if (!_state.value.isBusy) refreshReadyState(update)
            }
        }
    }

    /**
     * Does nothing when another task is running. Any stored pending update is shown during the
     * check, so it stays visible while the manifest is fetched.
     */
    fun checkForUpdates() {
        launchExclusive {
            val knownPending = store.pending.first()
            val installed = installedVersion()
            _state.value = UpdateUiState(
                installedVersionCode = installed.versionCode,
                installedVersionName = installed.versionName,
                pending = knownPending,
                phase = UpdatePhase.Checking,
                statusText = "Checking for updates…",
            )
            try {
                val manifest = repository.fetchManifest()
                // The installed version and the pending record are read again after the network
                // call, since an install or another write may have changed them in the meantime.
                val currentInstalled = installedVersion()
                val currentPending = store.pending.first()
                // A newer manifest replaces the stored record. Otherwise a stored update that is
                // still newer than the installed build is kept, and if neither applies nothing is
                // offered. Example: with installed 40 and manifest 42, version 42 is saved and
                // offered; with installed 42, manifest 42 and stored 41, nothing is offered.
                val update = when {
                    manifest.versionCode > currentInstalled.versionCode -> {
                        store.save(manifest)
                        manifest.toPendingUpdate()
                    }
                    currentPending != null && currentPending.versionCode > currentInstalled.versionCode ->
                        currentPending
                    else -> null
                }
                val status = if (update != null) {
                    "Version ${update.versionName} is available"
                } else {
                    "You’re up to date · v${currentInstalled.versionName}"
                }
                _state.value = readyState(currentInstalled, update, status)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // On failure the stored record is still offered, so an update found earlier stays
                // installable.
                val pending = store.pending.first()
                val installedAfterFailure = installedVersion()
                _state.value = readyState(
                    installed = installedAfterFailure,
                    pending = pending,
                    status = if (pending != null) {
                        "Couldn’t check for updates. Update remains available."
                    } else {
                        "Couldn’t check for updates. Check your connection and try again."
                    },
                    isError = true,
                )
            }
        }
    }

    /**
     * Silently does nothing when no update is stored or another task is running.
     */
    fun startUpdate(context: Context) {
        launchExclusive {
            val pending = store.pending.first() ?: return@launchExclusive
            val installed = installedVersion()
            // The pending build is already installed. reconcileInstalledVersionNow is called
            // directly, because reconcileInstalledVersion would be refused while this job is
            // active.
            if (installed.versionCode >= pending.versionCode) {
                reconcileInstalledVersionNow()
                return@launchExclusive
            }
            // From API 26, installing APKs needs a per-app grant from the user. Without it, the
            // settings screen opens on the main thread and the task ends, so the user has to start
            // the update again after granting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !packageManager.canRequestPackageInstalls()
            ) {
                _state.value = readyState(
                    installed = installed,
                    pending = pending,
                    status = "Allow FireM3U to install updates, then choose Update App again.",
                )
                try {
                    withContext(Dispatchers.Main) {
                        context.startActivity(
                            Intent(
                                "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                Uri.parse("package:" + context.packageName),
                            )
                        )
                    }
                } catch (error: Exception) {
                    // If the settings screen can't be opened, the status asks the user to grant
                    // the permission by hand.
                    _state.value = readyState(
                        installed = installed,
                        pending = pending,
                        status = "Open Fire TV Settings and allow FireM3U to install updates.",
                        isError = true,
                    )
                }
                return@launchExclusive
            }

            // The state is first built as Ready and then switched to Downloading, so the installed
            // and pending fields are refreshed as well.
            _state.value = readyState(
                installed = installed,
                pending = pending,
                status = "Downloading v${pending.versionName}…",
            ).copy(phase = UpdatePhase.Downloading)

            try {
                // Percent is null when the total is unknown or not positive. Example: 52,428,800
                // of 104,857,600 bytes gives 5,242,880,000 / 104,857,600 = 50. Multiplying before
                // dividing keeps whole-number precision, and coerceIn caps any overshoot at 100.
                val apk = repository.downloadAndVerify(pending) { downloaded, total ->
                    val percent = total
                        ?.takeIf { it > 0L }
                        ?.let { ((downloaded * 100L) / it).toInt().coerceIn(0, 100) }
                    // copy keeps the installed and pending fields from the state set before the
                    // download.
                    _state.value = _state.value.copy(
                        phase = UpdatePhase.Downloading,
                        statusText = percent?.let { "Downloading v${pending.versionName}… $it%" }
                            ?: "Downloading v${pending.versionName}…",
                        progressPercent = percent,
                    )
                }
                // reconcileInstalledVersionNow uses this OpeningInstaller phase to report that the
                // installer was left without installing.
                _state.value = _state.value.copy(
                    phase = UpdatePhase.OpeningInstaller,
                    statusText = "Opening Android installer…",
                    progressPercent = 100,
                )
                val installerIntent = repository.installerIntent(apk)
                withContext(Dispatchers.Main) { context.startActivity(installerIntent) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Both values are read again so the error state reflects any change made during
                // the failed attempt, and the exception's message becomes the status.
                val installedAfterFailure = installedVersion()
                val pendingAfterFailure = store.pending.first()
                _state.value = readyState(
                    installed = installedAfterFailure,
                    pending = pendingAfterFailure,
                    status = error.message ?: "The update could not be installed.",
                    isError = true,
                )
            }
        }
    }

    /**
     * Returns the launched job, or null when another task is active and nothing runs.
     */
    fun reconcileInstalledVersion(): Job? = launchExclusive {
        reconcileInstalledVersionNow()
    }

    /**
     * Compares the stored update with the installed build. If the update isn't installed yet, the
     * state is refreshed, and it is marked as an error when the previous phase was
     * OpeningInstaller. Once the installed code reaches the pending code, the record is cleared
     * and that version's staged APK is deleted.
     */
    private suspend fun reconcileInstalledVersionNow() {
        val pending = store.pending.first()
        val installed = installedVersion()
        if (pending == null || installed.versionCode < pending.versionCode) {
            val status = when {
                // The phase is read before readyState replaces it, so this branch and isError both
                // see the value that startUpdate left.
                _state.value.phase == UpdatePhase.OpeningInstaller && pending != null ->
                    "Update not installed. You can try again."
                pending != null ->
                    "Version ${pending.versionName} is available"
                else ->
                    "Installed version ${installed.versionName}"
            }
            _state.value = readyState(
                installed = installed,
                pending = pending,
                status = status,
                isError = _state.value.phase == UpdatePhase.OpeningInstaller && pending != null,
            )
            return
        }

        store.clear()
        // The version code comes from the record read before clearing, since the store no longer
        // holds it afterwards.
        repository.deleteStagedUpdate(pending.versionCode)
        _state.value = readyState(
            installed = installed,
            pending = null,
            status = "Update installed · v${installed.versionName}",
        )
    }

    // Runs the block unless another update task is still active.
    private fun launchExclusive(block: suspend () -> Unit): Job? {
        // isActive is checked rather than null, so a job that finished before being stored below
        // doesn't block later calls.
        val active = activeJob.value
        if (active?.isActive == true) return null
        val job = scope.launch {
            // The finally block runs on normal return, on an exception and on cancellation, so the
            // slot is freed after every task.
            try {
                block()
            } finally {
                activeJob.value = null
            }
        }
        activeJob.value = job
        return job
    }

    /**
     * Runs for each stored pending value. If that update is already installed (installed 42,
     * pending 42), the record and the staged APK are removed and the installed version is shown.
     * Otherwise the state offers the pending update, or shows the installed version when there is
     * none.
     */
    private suspend fun refreshReadyState(pending: PendingUpdate?) {
        val installed = installedVersion()
        if (pending != null && installed.versionCode >= pending.versionCode) {
            store.clear()
            repository.deleteStagedUpdate(pending.versionCode)
            _state.value = readyState(
                installed = installed,
                pending = null,
                status = "Installed version ${installed.versionName}",
            )
            return
        }
        val status = if (pending != null) {
            "Version ${pending.versionName} is available"
        } else {
            "Installed version ${installed.versionName}"
        }
        _state.value = readyState(installed, pending, status)
    }

    private fun initialState(): UpdateUiState {
        val installed = installedVersion()
        return readyState(
            installed = installed,
            pending = null,
            status = "Installed version ${installed.versionName}",
        )
    }

    /**
     * Every state built here has phase Ready, and only the text and isError vary; tasks switch to
     * another phase afterwards with copy.
     */
    private fun readyState(
        installed: InstalledVersion,
        pending: PendingUpdate?,
        status: String,
        isError: Boolean = false,
    ): UpdateUiState = UpdateUiState(
        installedVersionCode = installed.versionCode,
        installedVersionName = installed.versionName,
        pending = pending,
        phase = UpdatePhase.Ready,
        statusText = status,
        isError = isError,
    )

    /**
     * Reads this app's own package info on each call, so the result reflects an install that
     * replaced the package since the last read. A missing versionName falls back to a fixed name.
     */
    private fun installedVersion(): InstalledVersion {
        val info = packageManager.getPackageInfo(appContext.packageName, 0)
        return InstalledVersion(
            versionCode = longVersionCodeCompat(info),
            versionName = info.versionName ?: "1.4.29",
        )
    }

    private data class InstalledVersion(
        val versionCode: Long,
        val versionName: String,
    )
}
