/*
 * Tests `UsbBridgePipe` and `joinPhone` with the helper script running. The tests check that
 * status shows the attached phone until the helper ends. They check that now-playing updates reach
 * an open viewer and a later one's hello. They check that queued messages are still read before
 * the end.
 */
package com.torvanor.server

import com.shilapi.xcertplay.iap2.wire.Iap2Frame
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.io.EOFException
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/** The phone over USB, through UsbBridgePipe running stubs/usb-helper.py; Surefire sets STANDIN_PHONE. */
class PhoneUsbTest {
    @TempDir lateinit var dir: Path

    /**
     * Destroys each child process of this JVM, the helper among them, and waits for it to exit, so
     * the pipe sees the helper end.
     */
    private fun endHelpers() = ProcessHandle.current().children().forEach { it.destroy(); it.onExit().get() }

    @Test
    fun `the attached phone shows in the status until the helper ends`() = runBlocking {
        val hub = loadHub(dir)
        joinPhone(hub, dir).use {
            // Waits until attach is reported and a session is built.
            eventually { hub.sessionActive && hub.onViewerJoined != null }
            assertEquals("Stand-in Phone", hub.phoneName)
            endHelpers()
            // The reader thread's `EOFException` clears `sessionActive`.
            eventually { !hub.sessionActive }
        }
    }

    @Test
    fun `now playing reaches the viewers and a later hello`() = testApplication {
        val hub = loadHub(dir)
        application { webHub(hub) }
        suspend fun DefaultClientWebSocketSession.next(type: String): ServerMessage {
            while (true) {
                val text = (incoming.receive() as? Frame.Text)?.readText() ?: continue
                hub.json.decodeFromString(ServerMessage.serializer(), text).let { if (it.type == type) return it }
            }
        }
        // This viewer opens before the phone joins, so it sees every publish; the distinct `page`
        // values keep the later viewer from replacing it.
        val viewer = ownPage().webSocketSession("/api/viewer?token=${hub.config.accessToken}&page=a")
        joinPhone(hub, dir).use {
            val updates = listOf(viewer.next("nowPlaying"), viewer.next("nowPlaying"))
            assertEquals(listOf("First Song", "Second Song"), updates.map { it.position?.title })
            // Revision and artwork id each rise with the second song.
            assertEquals(listOf(0L, 1L), updates.map { it.revision })
            assertEquals(listOf(0x80, 0x81), updates.map { it.artwork })
            delay(300)
            val hello = ownPage().webSocketSession("/api/viewer?token=${hub.config.accessToken}&page=b").next("hello")
            assertEquals("Other Artist", hello.position?.artist)
            // The hello carries the position projected to the moment of greeting, so after the
            // delay it falls in this window.
            assertTrue(hello.position!!.positionMs!! in 60_300L..62_000L, "${hello.position}")
            eventually { hub.onViewerJoined != null }
        }
    }

    @Test
    fun `messages queued when the helper ends are still read before its end`() {
        UsbBridgePipe.start(Path.of("stubs/usb-helper.py")).use { pipe ->
            pipe.write(Iap2Frame(START_NOW_PLAYING_UPDATES).encode(), 1000)
            assertEquals(0x5001, Iap2Frame.decode(pipe.read(10_000)!!).messageId)
            endHelpers()
            // A 2-byte message queued before the end is still delivered.
            assertEquals(2, pipe.read(1000)?.size)
            assertEquals(0x5001, Iap2Frame.decode(pipe.read(1000)!!).messageId)
            // Once the queue is drained, `read` throws instead of returning null.
            assertFailsWith<EOFException> { pipe.read(1000) }
        }
    }
}
