/*
 * Holds display settings that kotlinx.serialization can encode and decode; only width and height
 * are required, and every other field has a default when absent from the input.
 */
package com.torvanor.server

import kotlinx.serialization.Serializable

@Serializable
data class DisplayRequest(
    val width: Int,
    val height: Int,
    val fps: Int = 30,
    val uiScale: Int = 100,
    val hevc: Boolean = false,
    val areas: List<ViewArea> = emptyList(),
    val area: Int = 0,
)
