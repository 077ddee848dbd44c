/*
 * Folds each incoming frame with message id 0x5001 into one NowPlaying snapshot, keeping the last
 * known value of any field the frame leaves out. Player, persistent id and queue index are
 * remembered between calls only to decide when a new track begins. accept is synchronized, while
 * value and artworkId are volatile so other threads can read them.
 */
package com.torvanor.server

import com.shilapi.xcertplay.iap2.body.Iap2BodyReader
import com.shilapi.xcertplay.iap2.wire.Iap2Frame

/** Coalesces AMS properties into a stable UI model and timestamp playback. */
internal class NowPlayingState(private val clock: () -> Long = { System.nanoTime() / 1_000_000 }) {
    @Volatile
    var value: NowPlaying = NowPlaying()
        private set

    @Volatile
    var artworkId: Int? = null
        private set

    private var persistentId: Long? = null
    private var queueIndex: Long? = null
    private var player: String? = null

    @Synchronized
    fun accept(frame: Iap2Frame): NowPlaying? {
        // Any other message id returns null and leaves all state untouched.
        if (frame.messageId != 0x5001) return null
        val body = Iap2BodyReader.of(frame)
        val track = body.optionalGroup(0)
        val playback = body.optionalGroup(1)
        val nextPersistent = track?.optionalU64(0)
        val nextQueue = playback?.optionalU32(2)
        val nextPlayer = playback?.optionalString(16)
        val title = track?.optionalString(1)?.take(1024)
        val artist = track?.optionalString(12)?.take(1024)
        val album = track?.optionalString(6)?.take(1024)
        val duration = track?.optionalU32(4)
        val elapsed = playback?.optionalU32(1)
        val playbackState = playback?.optionalU8(0)
        // The wire value is read as hundredths, so a raw 150 becomes a speed of 1.5.
        val speed = playback?.optionalU16(12)?.let { it / 100.0 }
        // require throws for an identifier below 0x80, before any state is changed, so the whole
        // frame is rejected.
        val newArtworkId = track?.optionalU8(26)?.also { require(it >= 0x80) }

        // Change detection must see the complete incoming event before mutating state.
        val trackChanged = if (nextPlayer != null && player != null && nextPlayer != player) true
        else if (nextPersistent != null && persistentId != null) nextPersistent != persistentId
        else if (nextQueue != null && queueIndex != null) nextQueue != queueIndex
        else false
        // trackChanged checks player first, then persistent id, then queue index. Each is compared
        // only when both the old and new values are known, so a first frame never counts as a
        // change.
        val now = clock()
        val anchored = value.at(now)
        // A new track keeps only playing and bumps the revision, so 3 becomes 4. Clearing the
        // identifiers stops the old values from flagging a second change.
        if (trackChanged) {
            value = NowPlaying(playing = value.playing, revision = value.revision + 1, positionAtMs = now)
            persistentId = null; queueIndex = null; artworkId = null
        } else value = anchored
        // Runs after the reset, so a changed track adopts the incoming identifiers.
        persistentId = nextPersistent ?: persistentId
        queueIndex = nextQueue ?: queueIndex
        player = nextPlayer ?: player
        if (newArtworkId != null && artworkId != null && newArtworkId != artworkId) {
            // A new artwork identifier on the same track only bumps the revision.
            if (!trackChanged) value = value.copy(revision = value.revision + 1)
        }
        artworkId = newArtworkId ?: artworkId
        // positionAtMs is always set to now, so positionMs counts as measured at this call. Only
        // state 1 means playing.
        value = value.copy(
            title = title ?: value.title,
            artist = artist ?: value.artist,
            album = album ?: value.album,
            durationMs = duration ?: value.durationMs,
            positionMs = elapsed ?: value.positionMs,
            positionAtMs = now,
            speed = speed ?: value.speed,
            playing = playbackState?.let { it == 1 } ?: value.playing)
        return value
    }
}
