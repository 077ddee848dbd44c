package com.torvanor.server

import io.ktor.server.websocket.DefaultWebSocketServerSession

/**
 * A client's writer coroutine: sends every frame from client.channel to wsSession in turn,
 * until the channel is closed.
 */
internal suspend fun writeFrames(client: WsClient, wsSession: DefaultWebSocketServerSession) {
    // Catching Exception also swallows CancellationException, so cancellation ends this loop
    // quietly instead of propagating.
    try {
        // Iterating the channel suspends until a frame arrives and ends only when the channel is
        // closed, so frames go out in order.
        for (outFrame in client.channel) {
            wsSession.send(outFrame)
        }
    } catch (e: Exception) {
        // Any error reading the channel or sending ends the writer quietly.
    }
}
