/*
 * Tests `NowPlayingState` and `NowPlaying.at`. Update frames are built by hand: each parameter is
 * length-prefixed, and parameters are nested in group 0 (track) or group 1 (playback). The state
 * reads a clock the tests move forward. The tests check that partial updates merge, when the
 * revision rises, which artwork ids are accepted, how speed is scaled and how the position is
 * projected.
 */
package com.torvanor.server

import com.shilapi.xcertplay.iap2.wire.Iap2Frame
import java.nio.ByteBuffer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class NowPlayingTest {
    /**
     * The state reads this field through its lambda, so assigning it moves time.
     */
    private var clock = 1_000L
    private val state = NowPlayingState { clock }

    /**
     * A u16 length that counts the 4-byte header, then a u16 id, then the data; 1 byte of data
     * gives length 5.
     */
    private fun parameter(id: Int, data: ByteArray) =
        ByteBuffer.allocate(4 + data.size).putShort((4 + data.size).toShort()).putShort(id.toShort()).put(data).array()

    /**
     * An empty group adds no bytes, so the update leaves it out.
     */
    private fun group(id: Int, parameters: Map<Int, ByteArray>) = if (parameters.isEmpty()) ByteArray(0)
    else parameter(id, parameters.entries.fold(ByteArray(0)) { all, (key, data) -> all + parameter(key, data) })

    /**
     * Big-endian value of `width` bytes; `u(2, 50)` gives 0, 50.
     */
    private fun u(width: Int, value: Long) = ByteArray(width) { (value shr 8 * (width - 1 - it)).toByte() }

    private fun s(text: String) = "$text\u0000".toByteArray()

    private fun update(track: Map<Int, ByteArray> = emptyMap(), playback: Map<Int, ByteArray> = emptyMap()) =
        state.accept(Iap2Frame(0x5001, group(0, track) + group(1, playback)))!!

    @Test
    fun `a new persistent id, queue index or player starts a new track, partial updates keep the rest`() {
        update(mapOf(0 to u(8, 1), 1 to s("A"), 12 to s("Artist")), mapOf(0 to u(1, 1), 1 to u(4, 1000), 16 to s("Music")))
        clock = 3_000L
        // The position is 1000 at clock 1000; two seconds later at speed 1 it is 3000.
        assertEquals(3_000L, state.value.at(clock).positionMs)
        val same = update(mapOf(0 to u(8, 1), 4 to u(4, 9000)))
        // The same persistent id keeps title and artist. The projected 3000 is stored with
        // `positionAtMs` 3000, and duration 9000 comes from id 4.
        assertEquals(NowPlaying("A", "Artist", "", 9000, 3000, 1.0, true, 0, 3000), same)
        val next = update(mapOf(0 to u(8, 2), 1 to s("B")))
        // A new id drops the artist and duration and bumps the revision to 1.
        assertEquals(NowPlaying("B", playing = true, revision = 1, positionAtMs = 3000), next)
        update(playback = mapOf(2 to u(4, 5)))
        // Repeating queue index 5 keeps the revision; 6 bumps it.
        assertEquals(1, update(playback = mapOf(2 to u(4, 5))).revision)
        assertEquals(2, update(playback = mapOf(2 to u(4, 6))).revision)
        assertEquals(3, update(playback = mapOf(16 to s("Podcasts"))).revision)
    }

    @Test
    fun `artwork changes bump the revision, low artwork ids are refused, speed is in hundredths`() {
        update(mapOf(0 to u(8, 1), 26 to u(1, 0x80)))
        assertEquals(0, update(mapOf(26 to u(1, 0x80))).revision)
        assertEquals(1, update(mapOf(26 to u(1, 0x81))).revision)
        assertEquals(0x81, state.artworkId)
        assertFailsWith<IllegalArgumentException> { update(mapOf(26 to u(1, 0x7F))) }
        assertEquals(0.5, update(playback = mapOf(12 to u(2, 50))).speed)
    }

    @Test
    fun `the position is projected at speed, frozen when paused, capped and never backwards`() {
        val playing = NowPlaying(positionMs = 1000, speed = 1.5, playing = true, positionAtMs = 10_000)
        // 1000 + 2000 ms × 1.5 = 4000.
        assertEquals(4000, playing.at(12_000).positionMs)
        assertEquals(1000, playing.copy(playing = false).at(12_000).positionMs)
        assertEquals(3000, playing.copy(durationMs = 3000).at(20_000).positionMs)
        // A time before `positionAtMs` gives the stored 1000, not less.
        assertEquals(1000, playing.at(9_000).positionMs)
    }
}
