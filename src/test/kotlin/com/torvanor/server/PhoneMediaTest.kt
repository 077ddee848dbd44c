/*
 * Covers the phone media path end to end through `loadHub`, `joinPhone` and a viewer socket. Also
 * unit-tests three pieces: `WebHub.video`'s keyframe gating, `LagGate`'s budgeting, and
 * `PairRecordStore`. The session's log goes to stderr, so input delivery is checked by capturing
 * it. Each test gets its own temp state directory, so pair records and settings do not carry over.
 */
package com.torvanor.server

import com.shilapi.xcertplay.transport.LockdownPairRecord
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/** The phone's screen, sound and input, through the stand-in session streaming Surefire's STANDIN_PHONE folder. */
class PhoneMediaTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `a viewer gets the phone's screen and sound, and its input reaches the phone`() = testApplication {
        val hub = loadHub(dir)
        application { webHub(hub) }
        val log = ByteArrayOutputStream()
        val stderr = System.err
        // The phone side logs received input to stderr; the capture is restored in `finally` even
        // if the test fails.
        System.setErr(PrintStream(log, true))
        try {
            joinPhone(hub, dir).use {
                ownPage().webSocket("/api/viewer?token=${hub.config.accessToken}") {
                    val kinds = mutableListOf<Int>()
                    // Waits for three video frames and an audio frame; a video frame whose byte 2
                    // (the keyframe flag) is 1 is recorded as 5.
                    while (kinds.count { it == 2 } < 3 || 4 !in kinds) {
                        val data = (incoming.receive() as? Frame.Binary)?.data ?: continue
                        kinds += if (data[0].toInt() == 2 && data[2].toInt() == 1) 5 else data[0].toInt()
                    }
                    // The video config comes before the first keyframe.
                    assertTrue(kinds.indexOf(1) < kinds.indexOf(5), "$kinds")
                    // The first video frame a viewer gets is a keyframe, since `video` drops
                    // frames until one sets `imageReady`.
                    assertEquals(5, kinds.first { it == 2 || it == 5 })
                    assertTrue(kinds.indexOf(3) < kinds.indexOf(4), "$kinds")
                    send(Frame.Text("""{"type":"touch","touches":[{"id":4,"x":0.5,"y":0.25,"down":true}]}"""))
                    send(Frame.Text("""{"type":"knob","knob":{"back":true,"wheel":3}}"""))
                    // Tag 17 marks microphone audio; the 3 bytes after the tag are the payload.
                    send(Frame.Binary(true, byteArrayOf(17, 1, 2, 3)))
                    // Leaves the socket only after the microphone data shows in the phone log.
                    eventually { "(tag 17)" in log.toString() }
                }
            }
        } finally {
            System.setErr(stderr)
        }
        val phoneLog = log.toString()
        assertTrue("phone received touch id=4 x=0.5 y=0.25 down=true" in phoneLog, phoneLog)
        // Knob fields absent from the JSON arrive as false and 0.
        assertTrue("phone received knob select=false home=false back=true x=0 y=0 wheel=3" in phoneLog)
        assertTrue("phone received microphone 3 bytes (tag 17)" in phoneLog)
    }

    @Test
    fun `the first start with a phone pairs and keeps the record, the next loads it`() = runBlocking {
        val file = dir.resolve("pair-record.properties")
        // The first run finds no record, so the session's new one is saved.
        joinPhone(loadHub(dir), dir).use { eventually { Files.exists(file) } }
        // The record file is readable and writable by its owner only.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)))
        val paired = Files.readString(file)
        val hub = loadHub(dir)
        // Once a session exists, the record was loaded, and the file must be unchanged.
        joinPhone(hub, dir).use { eventually { hub.onViewerJoined != null } }
        assertEquals(paired, Files.readString(file))
    }

    @Test
    fun `video waits for a keyframe, a closed gate drops frames and asks once, acks restart from a keyframe`() {
        val hub = WebHub(PersistentConfig())
        val asked = mutableListOf<Int>()
        hub.onViewerJoined = { asked += it }
        // A capacity of 1024 keeps a full channel from being a reason to drop.
        val viewer = WsClient(Channel(1024)).also { hub.clients += it }
        // The keyframe is sent: 200_000 + 2 header bytes + 1 flag = 200_003 bytes.
        hub.video(3, ByteArray(200_000), true)
        val now = System.nanoTime()
        // A mark answered in 1 ms, then a second mark unanswered for a second, closes the gate.
        viewer.lag.marked(1, now - 2_000_000_000L, 0)
        viewer.lag.acked(1, now - 1_999_000_000L)
        viewer.lag.marked(2, now - 1_000_000_000L, viewer.queuedBytes.get())
        // Dropped at the closed gate; this first drop asks for a keyframe for stream 3.
        hub.video(3, ByteArray(10), false)
        // This keyframe is dropped too, and no second request follows within the second.
        hub.video(3, ByteArray(10), true)
        assertEquals(listOf(3), asked)
        viewer.lag.acked(2, System.nanoTime())
        // After the ack, this delta is still dropped because no image is ready; the next keyframe
        // and delta are sent.
        hub.video(3, ByteArray(10), false)
        hub.video(3, ByteArray(10), true)
        hub.video(3, ByteArray(10), false)
        // Four seconds without word from the viewer pauses it, so the last keyframe is dropped.
        viewer.lastHeard.set(System.nanoTime() - 4_000_000_000L)
        hub.video(3, ByteArray(10), true)
        // Three sent and four dropped; bytes are 200_003 + 13 + 13.
        assertEquals(listOf(3L, 4L, 200_029L), listOf(viewer.videoSent.get(), viewer.videoDropped.get(), viewer.bytesSent.get()))
        val keyframes = List(3) { viewer.channel.tryReceive().getOrThrow().data[2].toInt() }
        assertEquals(listOf(1, 1, 0), keyframes)
        assertEquals(listOf(3), asked)
    }

    @Test
    fun `lag gate opens before the first ack, budgets by the peak recent rate and else by promptness`() {
        val ms = 1_000_000L
        // Target 100 ms, floor 1000 bytes.
        val gate = LagGate(targetNs = 100 * ms, floorBytes = 1_000)
        // Before any ack the gate is open, whatever is queued.
        assertTrue(gate.open(0, Long.MAX_VALUE))
        gate.marked(1, 0, 0)
        gate.acked(1, 10 * ms)
        gate.marked(2, 10 * ms, 1_000_000)
        gate.acked(2, 20 * ms)
        // 1_000_000 bytes queued within 10 ms gives 0.1 bytes/ns, which at the 100 ms target
        // allows 9_999_999 more.
        assertTrue(gate.open(20 * ms, 1_000_000 + 9_999_999), "0.1 bytes/ns for 100 ms")
        gate.marked(3, 20 * ms, 20_000_000)
        // Over the rate budget, but the unanswered mark is only 40 ms old.
        assertTrue(gate.open(60 * ms, 20_000_000), "over budget, answered in time")
        assertFalse(gate.open(80 * ms, 20_000_000), "the oldest mark is 60 ms old")
        gate.acked(3, 120 * ms)
        // The last ack came 100 ms after its mark.
        assertFalse(gate.open(120 * ms, 20_000_000 + 19_000_000), "the last answer took 100 ms")
        gate.marked(4, 2_200 * ms, 20_001_000)
        gate.acked(4, 2_210 * ms)
        gate.marked(5, 2_210 * ms, 20_006_000)
        // Rates measured more than two seconds ago no longer count.
        assertFalse(gate.open(2_300 * ms, 20_006_000), "the peak rates are over two seconds old")
    }

    @Test
    fun `pair record store round trips and gives null for a damaged file`() {
        val store = PairRecordStore(dir.resolve("pair.properties"))
        val bytes = { n: Int -> ByteArray(4) { (n + it).toByte() } }
        store.save(LockdownPairRecord("host", "buid", "02:00", bytes(1), bytes(2), bytes(3), bytes(4), bytes(5), bytes(-6)))
        val loaded = store.load()!!
        assertEquals(listOf("host", "buid", "02:00"), listOf(loaded.hostId, loaded.systemBuid, loaded.wifiMacAddress))
        assertContentEquals(bytes(-6), loaded.rootCertificatePem)
        assertContentEquals(bytes(3), loaded.hostPrivateKeyPem)
        // A file with missing fields and an undecodable value loads as null rather than throwing.
        Files.writeString(dir.resolve("pair.properties"), "hostId=host\ndevicePublicKey=zz\n")
        assertNull(store.load())
    }
}
