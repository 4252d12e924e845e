/*
 * Chooses between starting a live preview and promoting it to full screen.
 */
package com.example.firem3u.ui

internal enum class LivePreviewSelection { StartPreview, PromoteToFullScreen }
