package com.torvanor.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Now-playing metadata and playback state.
 *
 * [speed] is the playback rate and defaults to 1 when unknown. [positionAtMs] is the wall-clock
 * instant [positionMs] was true, so where playback is now is projected as
 * positionMs + (now - positionAtMs) * speed; see [at].
 */
@Serializable
data class NowPlaying(
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val durationMs: Long? = null,
    val positionMs: Long? = null,
    val speed: Double = 1.0,
    val playing: Boolean? = null,
    val revision: Long = 0,
    /**
     * Wall-clock instant at which [positionMs] was the true position.
     * Never put on the wire; a deserialized value starts at 0.
     */
    @Transient val positionAtMs: Long = 0,
) {
    /**
     * Where the source is at the wall-clock moment [nowMs] (millis), projecting forward
     * from the sampled position. Advances at [speed] while [playing], freezes when paused or the
     * speed is not positive, and is capped at [durationMs] when that is known.
     */
    fun at(nowMs: Long): NowPlaying {
        // With no known position, nothing is projected and positionAtMs is left unchanged.
        val base = positionMs ?: return this
        // A nowMs earlier than positionAtMs counts as zero elapsed, so the position never moves
        // backwards. Example: 2000 ms elapsed at speed 1.5 adds 3000, with fractions truncated.
        val dt = if (playing == true && speed > 0.0) ((nowMs - positionAtMs).coerceAtLeast(0L) * speed).toLong() else 0L
        val projected = base + dt
        // With durationMs 180000, a projection of 181000 becomes 180000.
        val clamped = durationMs?.let { minOf(projected, it) } ?: projected
        // Rebasing positionAtMs to nowMs lets the result be projected again later without counting
        // the same elapsed time twice.
        return copy(positionMs = clamped, positionAtMs = nowMs)
    }
}
