/*
 * Names the three columns of the immersive guide.
 */
package com.example.firem3u.ui

enum class ImmersiveGuideColumn { GROUPS, CHANNELS, SCHEDULE }
