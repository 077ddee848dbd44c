package com.torvanor.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.defaultForFileExtension
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import javax.sound.sampled.AudioFormat
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

/** What the web routes and the viewer sockets share: settings, viewers, the phone's state and streams. */
class WebHub(@Volatile var config: PersistentConfig) {
    /**
     * Unknown keys in viewer messages are ignored, null fields are left out, and defaults are
     * written so the display JSON always lists every field.
     */
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
    /**
     * A concurrent set, since sockets join and leave while phone threads iterate over it.
     */
    internal val clients: MutableSet<WsClient> = ConcurrentHashMap.newKeySet()

    /** The DisplayPrefs in force. */
    val display: DisplayPrefs get() = config.display
    @Volatile var nowPlaying = NowPlaying()
    @Volatile var artwork: Int? = null
    @Volatile var sessionActive = false
    @Volatile var phoneName: String? = null

    /** Codec config and hevc flag of each video stream. */
    val configByStream: MutableMap<Int, Pair<ByteArray, Boolean>> = ConcurrentHashMap()
    val audioFormatByStream: MutableMap<Int, AudioFormat> = ConcurrentHashMap()

    /** Answers null when the request took effect, else the error text. */
    @Volatile var onApplyDisplay: ((DisplayRequest) -> String?)? = null
    /** Asks the stream of this type for a keyframe. */
    @Volatile var onViewerJoined: ((Int) -> Unit)? = null
    @Volatile var onMicrophoneData: ((Boolean, ByteArray) -> Unit)? = null
    @Volatile var inputHandler: ((ClientMessage) -> Unit)? = null

    fun displayJson(): String = json.encodeToString(DisplayPrefs.serializer(), display)

    fun statusJson(): String = json.encodeToString(
        ServerMessage.serializer(),
        ServerMessage(
            type = "status",
            deviceName = config.deviceName,
            active = sessionActive,
            phone = phoneName,
            viewers = clients.size,
            width = display.width,
            height = display.height,
        ),
    )

    /** Offers every viewer the now-playing state, its position projected to now. */
    internal fun publishNowPlaying() {
        // Milliseconds on the monotonic clock.
        val position = nowPlaying.at(System.nanoTime() / 1_000_000)
        val message = ServerMessage("nowPlaying", position, artwork, position.revision)
        val text = json.encodeToString(ServerMessage.serializer(), message)
        clients.forEach { it.offer(Frame.Text(text)) }
    }

    fun videoConfig(type: Int, config: ByteArray, hevc: Boolean) {
        configByStream[type] = config to hevc
        offerAll(Wire.videoConfig(type, config, display.width, display.height, hevc))
    }

    /**
     * Offers a frame to each viewer that has an image to apply it to. A paused viewer, a closed
     * lag gate or a full channel drops the frame and the image. For every dropped frame the phone
     * is asked for a keyframe, at most once a second for that viewer.
     */
    fun video(type: Int, data: ByteArray, keyframe: Boolean) {
        // Encoded once; every viewer is offered the same bytes.
        val frame = Wire.video(type, data, keyframe)
        val now = System.nanoTime()
        for (client in clients) {
            // A keyframe makes the image usable again for every viewer, including ones that
            // dropped earlier frames.
            if (keyframe) client.imageReady.set(true)
            // The checks short-circuit in this order, so a frame reaches the channel only when the
            // viewer has an image, is not paused and the lag gate is open.
            val sent = client.imageReady.get() && !client.paused(now) &&
                client.lag.open(now, client.queuedBytes.get()) && client.offer(Frame.Binary(true, frame)).isSuccess
            if (sent) {
                client.videoSent.incrementAndGet()
                client.bytesSent.addAndGet(frame.size.toLong())
                continue
            }
            client.videoDropped.incrementAndGet()
            // After a drop, later non-keyframes are dropped too until the next keyframe arrives.
            client.imageReady.set(false)
            val asked = client.keyframeRequested.get()
            // compareAndSet lets only one caller claim the request. Example: a drop 0.5 s after a
            // request asks nothing; a drop 1 s after it asks again.
            if (now - asked >= 1_000_000_000L && client.keyframeRequested.compareAndSet(asked, now)) onViewerJoined?.invoke(type)
        }
    }

    fun audioFormat(type: Int, format: AudioFormat) {
        audioFormatByStream[type] = format
        offerAll(Wire.audioConfig(type, format))
    }

    fun audio(type: Int, pcm: ByteArray) {
        val frame = Wire.audio(type, pcm)
        // Audio skips only paused viewers; it passes neither the lag gate nor the image check.
        clients.filterNot { it.paused() }.forEach { it.offer(Frame.Binary(true, frame)) }
    }

    private fun offerAll(frame: ByteArray) = clients.forEach { it.offer(Frame.Binary(true, frame)) }

    /**
     * A name without a dot gives an empty extension.
     */
    fun contentTypeFor(fileName: String): ContentType =
        ContentType.defaultForFileExtension(fileName.substringAfterLast('.', ""))

    companion object {
        val log = LoggerFactory.getLogger("web-hub")

        /** True when the Origin header, or failing that the Referer, names the host and port of the Host header. */
        fun fromOwnPage(call: ApplicationCall): Boolean {
            val headers = call.request.headers
            // Origin is preferred and Referer is only the fallback; with neither, or with no Host,
            // the answer is false.
            val page = headers[HttpHeaders.Origin] ?: headers[HttpHeaders.Referrer] ?: return false
            val host = headers[HttpHeaders.Host] ?: return false
            return runCatching { URI(page).authority }.getOrNull().equals(host, ignoreCase = true)
        }

        fun statsLine(clientId: Long, sent: Long, dropped: Long, bytes: Long, stats: String): String =
            "viewer stats client=$clientId sent=$sent dropped=$dropped bytes=$bytes $stats"
    }
}

/** Installs the hub's routes; where the web root exists, publishes the token for the hub's own page. */
fun Application.webHub(hub: WebHub) {
    val webRoot = Path.of(hub.config.webRoot).toAbsolutePath().normalize()
    if (Files.isDirectory(webRoot)) {
        // Rewritten on every start, so the file always holds the current token.
        Files.writeString(webRoot.resolve("receiver-access.json"), "{\"token\":\"${hub.config.accessToken}\"}")
    }
    install(WebSockets)
    routing {
        get("/api/status") { respondStatus(hub) }
        get("/api/display") { respondDisplay(hub) }
        post("/api/display") { handleDisplayPost(hub) }
        // Each socket gets its own handler.
        webSocket("/api/viewer") { ViewerSocketHandler(hub).handle(this) }
        get("{...}") { serveWebRoot(webRoot, hub) }
    }
}
