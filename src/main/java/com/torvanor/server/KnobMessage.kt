package com.torvanor.server

import kotlinx.serialization.Serializable

/** Knob input: the select/home/back button states plus x, y and wheel values. */
@Serializable
data class KnobMessage(
    val select: Boolean = false,
    val home: Boolean = false,
    val back: Boolean = false,
    val x: Int = 0,
    val y: Int = 0,
    val wheel: Int = 0,
)
