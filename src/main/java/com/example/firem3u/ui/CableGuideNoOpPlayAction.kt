/*
 * Private play callback that ignores the item it receives and returns.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.PlaybackItem

private object CableGuideNoOpPlayAction : (PlaybackItem) -> Unit {
    override fun invoke(item: PlaybackItem) {
        // Azione predefinita: nessuna operazione.
    }
}
