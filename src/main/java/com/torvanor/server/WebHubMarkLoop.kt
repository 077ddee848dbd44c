package com.torvanor.server

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay

/**
 * Periodic mark sender and liveness watchdog for one connection.
 *
 *  - Watchdog: viewer activity resets [WsClient.lastHeard]; silence longer than the
 *    timeout cancels the session and reports the reason through [onEnding].
 *  - Pause detection: the first time the client is seen as paused, it is flagged and logged.
 *  - Each tick sends a mark frame and records it with the client's lag tracker.
 */
internal suspend fun markLoop(
    client: WsClient,
    wsSession: DefaultWebSocketServerSession,
    onEnding: (reason: String) -> Unit,
) {
    while (true) {
        delay(200L)
        // Elapsed nanoseconds divided by 1,000,000 give milliseconds, e.g. 1,500,000,000 ns is
        // 1500 ms.
        val silentMs = (System.nanoTime() - client.lastHeard.get()) / 1_000_000
        // The wasPaused flag keeps this log to one line per client.
        if (client.paused() && !client.wasPaused) {
            client.wasPaused = true
            WebHub.log.info("viewer paused client={} (silent {} ms)", client.id, silentMs)
        }
        // After 600,000 ms (ten minutes) of silence the reason is reported before the session is
        // cancelled.
        if (silentMs > 600_000L) {
            onEnding("silent $silentMs ms")
            wsSession.cancel()
            return
        }
        val id = client.nextMark.incrementAndGet()
        val mark = Frame.Text("""{"type":"mark","mark":$id}""")
        val sentNs = System.nanoTime()
        // The recorded size counts the bytes already queued plus this frame.
        client.lag.marked(id, sentNs, client.queuedBytes.get() + mark.data.size)
        client.offer(mark)
    }
}
