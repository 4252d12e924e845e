/*
 * Holds update-screen state; derived properties pick the button label by comparing version codes
 * and report busy whenever the phase isn't Ready.
 */
package com.example.firem3u.data

data class UpdateUiState(
    val installedVersionCode: Long,
    val installedVersionName: String,
    val pending: PendingUpdate? = null,
    val phase: UpdatePhase = UpdatePhase.Ready,
    val statusText: String = "",
    val isError: Boolean = false,
    val progressPercent: Int? = null
) {
    /**
     * A null pending or an equal code gives false; pending 42 over installed 41 gives true.
     */
    val updateAvailable: Boolean
        get() = pending?.versionCode?.let { it > installedVersionCode } == true

    val actionLabel: String
        get() = if (updateAvailable) "Update App" else "Check for Updates"

    val isBusy: Boolean
        get() = phase != UpdatePhase.Ready
}
