/*
 * Four update stages, from ready through checking and downloading to opening the installer.
 */
package com.example.firem3u.data

enum class UpdatePhase {
    Ready,
    Checking,
    Downloading,
    OpeningInstaller,
}
