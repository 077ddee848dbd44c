package com.torvanor.server

import kotlinx.serialization.Serializable

/** A text message to a viewer; the null fields are left out of the JSON. */
@Serializable
data class ServerMessage(
    val type: String,
    val position: NowPlaying? = null,
    /** The artwork id NowPlayingState keeps. */
    val artwork: Int? = null,
    val revision: Long? = null,
    val deviceName: String? = null,
    val active: Boolean? = null,
    val width: Int? = null,
    val height: Int? = null,
    val viewers: Int? = null,
    val phone: String? = null,
)
