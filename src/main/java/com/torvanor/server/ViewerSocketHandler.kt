/*
 * Serves one viewer WebSocket: it checks the token and origin, sends a hello, queues the current
 * stream configs, registers the client with the hub, then reads viewer messages until the socket
 * ends. Outgoing frames go through the client's channel, which writeFrames drains on its own
 * coroutine, while markLoop runs beside it and may record why the connection ended. The hub sees
 * the client only after the hello and configs, so its media frames follow them. On every exit the
 * client is removed, its channel closed, both helper coroutines cancelled and the ending logged.
 */
package com.torvanor.server

import io.ktor.server.plugins.origin
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal class ViewerSocketHandler(
    private val hub: WebHub,
) {
    suspend fun handle(session: DefaultWebSocketServerSession) {
                val token = session.call.request.queryParameters["token"]
                // Both checks must pass before anything is allocated or registered; a refused
                // connection closes with a policy-violation code.
                if (token != hub.config.accessToken || !WebHub.fromOwnPage(session.call)) {
                    session.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "invalid token"))
                    return
                }
                // The channel buffers up to 1024 outgoing frames between the hub and the writer
                // coroutine.
                val client = WsClient(Channel(1024))
                // The page key is cut to 32 characters before non-alphanumerics are dropped, so
                // "main-view!" becomes "mainview"; a missing parameter gives an empty key, which
                // skips replacement.
                client.page = session.call.request.queryParameters["page"]
                    ?.take(32)?.filter { it.isLetterOrDigit() }.orEmpty()
                client.session = session
                // One page, one viewer: a new connection for the same page
                // replaces the older one, which is cancelled.
                if (client.page.isNotEmpty()) {
                    // Each older client with the same page has its session cancelled, which ends
                    // that handler's read loop so its own finally block removes it from the hub.
                    hub.clients.filter { it.page == client.page }.forEach { old ->
                        WebHub.log.info(
                            "viewer client={} replaced by client={}",
                            old.id,
                            client.id,
                        )
                        old.session?.cancel()
                    }
                }
                val origin = session.call.request.origin
                val from = "${origin.remoteHost}:${origin.remotePort}"
                WebHub.log.info(
                    "viewer connected client={} from={} page={} viewers={}",
                    client.id,
                    from,
                    client.page,
                    hub.clients.size + 1,
                )
                // Why the connection ended; the marker may set it too.
                var ending = "page closed"
                // Output runs on its own coroutine.
                val writer = session.launch { writeFrames(client, session) }
                // Checks liveness with markers and may end the connection,
                // recording the reason.
                val marker =
                    session.launch {
                        // The callback lets the marker overwrite ending; the catch below keeps
                        // that value instead of the exception text.
                        markLoop(client, session) { ending = it }
                    }
                try {
                    // The hello goes straight to the session rather than the channel, and its
                    // position is the now-playing position at the current monotonic time in
                    // milliseconds.
                    session.send(
                        hub.json.encodeToString(
                            ServerMessage.serializer(),
                            ServerMessage(
                                type = "hello",
                                position = hub.nowPlaying.at(System.nanoTime() / 1_000_000),
                                artwork = hub.artwork,
                                revision = hub.nowPlaying.revision,
                                deviceName = hub.config.deviceName,
                                active = hub.sessionActive,
                                width = hub.display.width,
                                height = hub.display.height,
                                // The client is registered after its configs are queued, so
                                // the count adds this viewer.
                                viewers = hub.clients.size + 1,
                                phone = hub.phoneName,
                            ),
                        ).let { Frame.Text(it) },
                    )
                    // The config of every current stream.
                    hub.configByStream.forEach { (type, s) ->
                        client.offer(
                            Frame.Binary(
                                true,
                                Wire.videoConfig(type, s.first, hub.display.width, hub.display.height, s.second),
                            ),
                        )
                    }
                    // Audio configs are queued after all video configs.
                    hub.audioFormatByStream.forEach { (type, f) ->
                        client.offer(Frame.Binary(true, Wire.audioConfig(type, f)))
                    }
                    // Registered only now, so no media frame from the hub goes ahead of the hello
                    // and the configs.
                    hub.clients.add(client)

                    // Ask every stream for a fresh sync point for the new viewer.
                    hub.configByStream.keys.forEach { hub.onViewerJoined?.invoke(it) }

                    // A normal close of the incoming channel ends this loop with ending still
                    // "page closed".
                    for (frame in session.incoming) {
                        val heard = System.nanoTime()
                        // The pause gap is measured from the previous lastHeard before it is
                        // updated below, and a resumed viewer gets fresh sync points for every
                        // stream.
                        if (client.wasPaused) {
                            client.wasPaused = false
                            WebHub.log.info(
                                "viewer resumed client={} after {} ms",
                                client.id,
                                (heard - client.lastHeard.get()) / 1_000_000,
                            )
                            hub.configByStream.keys.forEach { hub.onViewerJoined?.invoke(it) }
                        }
                        client.lastHeard.set(heard)
                        when (frame) {
                            is Frame.Binary -> {
                                val data = frame.data
                                // A binary frame needs a tag byte plus at least one payload byte;
                                // shorter frames are skipped without closing.
                                if (data.size < 2) continue
                                // Masking reads the tag as unsigned, so byte -16 becomes 240.
                                val tag = data[0].toInt() and 0xFF
                                val pcm = data.copyOfRange(1, data.size)
                                // Tag 16 forwards the payload with false and tag 17 with true, so
                                // [17, a, b] calls onMicrophoneData(true, [a, b]); other tags are
                                // ignored.
                                when (tag) {
                                    16 -> hub.onMicrophoneData?.invoke(false, pcm)
                                    17 -> hub.onMicrophoneData?.invoke(true, pcm)
                                }
                            }
                            is Frame.Text -> {
                                val text = frame.readText()
                                val msg =
                                    try {
                                        hub.json.decodeFromString(ClientMessage.serializer(), text)
                                    } catch (_: Exception) {
                                        // Undecodable text is dropped and the connection stays
                                        // open.
                                        continue
                                    }
                                // Types not matched here, including unknown ones, go to the input
                                // handler.
                                when (msg.type) {
                                    "ack" -> msg.mark?.let { client.lag.acked(it, System.nanoTime()) }
                                    // The viewer asks for a sync frame.
                                    "keyframe" -> hub.configByStream.keys.forEach { hub.onViewerJoined?.invoke(it) }
                                    "stats" ->
                                        WebHub.log.info(
                                            WebHub.statsLine(
                                                client.id,
                                                client.videoSent.get(),
                                                client.videoDropped.get(),
                                                client.bytesSent.get(),
                                                msg.stats.orEmpty(),
                                            ),
                                        )
                                    "ping" -> client.offer(Frame.Text("{\"type\":\"pong\"}"))
                                    else ->
                                        hub.inputHandler?.invoke(msg)
                                }
                            }
                            else -> {}
                        }
                    }
                } catch (e: Exception) {
                    // A reason already set by the marker is kept; otherwise the exception class
                    // and message are recorded, for example "IOException: Broken pipe", and the
                    // exception is rethrown.
                    if (ending == "page closed") {
                        ending = "${e.javaClass.simpleName}: ${e.message}"
                    }
                    throw e
                } finally {
                    // Removal comes first so the hub stops offering frames before the channel is
                    // closed.
                    hub.clients.remove(client)
                    client.channel.close()
                    writer.cancel()
                    marker.cancel()
                    // The duration is in whole seconds since client.since, and the viewer count no
                    // longer includes this client.
                    WebHub.log.info(
                        "viewer closed client={} after {} s ({}) viewers={}",
                        client.id,
                        (System.nanoTime() - client.since) / 1_000_000_000L,
                        ending,
                        hub.clients.size,
                    )
                }
    }
}
