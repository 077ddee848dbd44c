package com.torvanor.server

import io.ktor.websocket.Frame
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult

/**
 * One signalling socket's state. Each client owns an outbound [channel] that frames are offered to
 * without suspending, together with a per-client [lag] gate and send/drop counters.
 */
internal class WsClient(
    val channel: Channel<Frame>,
) {
    /**
     * Ids come from one shared counter and start at 1, so each client gets a distinct id.
     */
    val id: Long = nextClientId.incrementAndGet()
    /** This client's web-client session scope, if one is attached. */
    @Volatile var session: CoroutineScope? = null

    val imageReady = AtomicBoolean(false)
    val nextMark = AtomicLong(0L)

    /** Time of the last inbound activity; the client counts as paused once this is older than [PAUSE_NANOS]. */
    val lastHeard = AtomicLong(System.nanoTime())
    @Volatile var wasPaused = false

    // --- per-client lag gate and counters ---
    val lag = LagGate(300_000_000L, 192_000L)
    val videoSent = AtomicLong(0L)
    val videoDropped = AtomicLong(0L)
    val bytesSent = AtomicLong(0L)

    /**
     * Compares a nanoTime difference rather than raw timestamps, so it stays correct even if the
     * clock counter wraps; paused means no inbound activity for over 3 seconds.
     */
    fun paused(now: Long = System.nanoTime()) = now - lastHeard.get() > PAUSE_NANOS

    /**
     * Offer a frame without suspending. Byte accounting follows success only.
     */
    fun offer(frame: Frame): ChannelResult<Unit> {
        // trySend never suspends, so a full or closed channel returns a failed result here instead
        // of waiting, and that frame's bytes are never counted.
        val r = channel.trySend(frame)
        if (r.isSuccess) queuedBytes.addAndGet(frame.data.size.toLong())
        return r
    }

    /** Outbound bytes counted as queued on each successful [offer]. */
    val queuedBytes = AtomicLong(0L)

    val keyframeRequested = AtomicLong(0L)

    val since = System.nanoTime()
    @Volatile var page: String = ""

    private companion object {
        /**
         * 3_000_000_000 ns is 3 seconds.
         */
        const val PAUSE_NANOS = 3_000_000_000L
        val nextClientId = AtomicLong(0L)
    }
}
