package com.torvanor.server

import io.ktor.server.websocket.DefaultWebSocketServerSession

/**
 * Writer-корутина клиента: последовательно шлёт все кадры
 * из client.channel в wsSession до закрытия канала.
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
        // Любая ошибка при чтении канала или отправке — тихо выходим.
    }
}
