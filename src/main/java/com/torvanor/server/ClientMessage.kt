package com.torvanor.server

import kotlinx.serialization.Serializable

/** A text message from a viewer: ack, keyframe, stats, ping, or input ("touch", "knob"). */
@Serializable
data class ClientMessage(
    val type: String,
    val mark: Long? = null,
    val stats: String? = null,
    val touches: List<TouchContactMessage>? = null,
    val knob: KnobMessage? = null,
)
