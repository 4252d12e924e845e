/*
 * Five player actions as plain constants; None expresses no action without using null.
 */
package com.example.firem3u.ui

enum class HiddenPlayerControlAction {
    TogglePlayPause,
    SeekBack,
    SeekForward,
    RevealControls,
    None,
}
