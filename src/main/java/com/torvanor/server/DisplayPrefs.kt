package com.torvanor.server

import kotlinx.serialization.Serializable

/** Video/display settings. */
@Serializable
data class DisplayPrefs(
    val width: Int = 1280,   // base viewport size
    val height: Int = 720,
    val fps: Int = 30,
    val uiScale: Int = 100,
    val hevc: Boolean = false,
    val areas: List<ViewArea> = emptyList(), // saved viewport layouts
    val area: Int = 0,
)
