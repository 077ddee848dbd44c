/*
 * Starts the hub and joins a phone to it. `loadHub` loads the settings or falls back to defaults,
 * saves them, and routes display changes through validation and saving. `joinPhone` starts the USB
 * helper and tracks attach and detach in the hub. A reader thread turns iAP2 frames into
 * now-playing updates for viewers. A network thread builds one `PhoneSession` per network link and
 * points the hub's callbacks at it. The latest session sits in an `AtomicReference`, so detach,
 * helper exit or a newer link each close the previous one.
 */
package com.torvanor.server

import com.shilapi.xcertplay.iap2.wire.Iap2Frame
import com.shilapi.xcertplay.session.PhoneSession
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import java.io.EOFException
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.slf4j.LoggerFactory

/** Starts the hub: `java -jar torvanor-server.jar [stateDir]`, the state dir being `state` by default. */
fun main(args: Array<String>) {
    // With no argument, the state directory is `state`, resolved against the working directory.
    val stateDir = Path.of(args.getOrNull(0) ?: "state")
    // `loadHub` must run first, because `joinPhone` reads the helper path and the fps from the
    // hub's config.
    val hub = loadHub(stateDir)
    joinPhone(hub, stateDir)
    WebHub.log.info("open http://localhost:{}/?token={}", hub.config.port, hub.config.accessToken)
    // `wait = true` blocks the main thread; the phone threads are daemons and do not keep the JVM
    // alive on their own.
    embeddedServer(CIO, port = hub.config.port) { webHub(hub) }.start(wait = true)
}

/** The hub with the saved settings, or the defaults saved at once so the file lists every setting. */
internal fun loadHub(stateDir: Path): WebHub {
    val store = ConfigStore(stateDir)
    // A missing or unreadable file gives null, so the defaults apply, including a fresh random
    // access token; saving them at once keeps that token across restarts.
    val hub = WebHub(store.load() ?: PersistentConfig())
    store.save(hub.config)
    hub.onApplyDisplay = { request -> applyDisplay(hub, store, request) }
    return hub
}

/**
 * Returns null on success or the error text; it checks everything before changing anything.
 * Example: areas of size 1 with area 1 fails, since 1 is not in 0..0. An empty area list skips the
 * area check.
 */
private fun applyDisplay(hub: WebHub, store: ConfigStore, request: DisplayRequest): String? {
    if (request.width <= 0 || request.height <= 0 || request.fps <= 0) return "width, height and fps must be positive"
    if (request.areas.isNotEmpty() && request.area !in request.areas.indices) return "area ${request.area} is not among the areas"
    val display = with(request) { DisplayPrefs(width, height, fps, uiScale, hevc, areas, area) }
    // Only the display part is replaced, and the volatile `config` is swapped as a whole object.
    hub.config = hub.config.copy(display = display)
    store.save(hub.config)
    return null
}

/** Runs the USB helper and joins the phone's side to the hub. */
internal fun joinPhone(hub: WebHub, stateDir: Path): UsbBridgePipe {
    val log = LoggerFactory.getLogger("phone")
    // The state callback needs the pipe before `start` has returned it; the future is completed
    // right after `start`, and `get()` waits until then.
    val started = CompletableFuture<UsbBridgePipe>()
    // `getAndSet(null)` lets only one caller close a given session.
    val phone = AtomicReference<PhoneSession?>()
    val pipe = UsbBridgePipe.start(Path.of(hub.config.usbHelper)) { state ->
        if (state.startsWith("attached ")) {
            hub.phoneName = state.removePrefix("attached ")
            hub.sessionActive = true
            // On each attach, asks the phone to start now-playing updates.
            started.get().write(Iap2Frame(START_NOW_PLAYING_UPDATES).encode(), 1000)
        } else if (state == "detached") {
            hub.sessionActive = false
            hub.phoneName = null
            phone.getAndSet(null)?.close()
        }
    }
    started.complete(pipe)
    pipe.onExit {
        log.info("USB helper exited")
        phone.getAndSet(null)?.close()
    }
    val nowPlaying = NowPlayingState()
    thread(name = "iap2-reader", isDaemon = true) {
        try {
            while (true) {
                // A null read (nothing within the timeout) retries; the end of the helper surfaces
                // as `EOFException`.
                val message = pipe.read(1000) ?: continue
                // A frame that fails to decode or is refused by `accept` is logged and skipped; a
                // null result is skipped without publishing.
                hub.nowPlaying = runCatching { nowPlaying.accept(Iap2Frame.decode(message)) }
                    .onFailure { log.warn("iAP2 message skipped: {}", it.toString()) }.getOrNull() ?: continue
                hub.artwork = nowPlaying.artworkId
                hub.publishNowPlaying()
            }
        } catch (_: EOFException) {
            log.info("USB helper ended")
            hub.sessionActive = false
            hub.phoneName = null
        }
    }
    thread(name = "phone-network", isDaemon = true) {
        while (true) {
            // With no practical time limit, this waits for the next link; null ends the thread.
            val link = pipe.awaitNcm(Long.MAX_VALUE) ?: break
            log.info("phone network link {} interface {} mac {}", link, pipe.ncmInterfaceNumber, pipe.ncmMac)
            // The record is read for each link and saved only when none was loaded, so an existing
            // file is never rewritten.
            val pairRecords = PairRecordStore(stateDir.resolve("pair-record.properties"))
            val saved = pairRecords.load()
            val session = PhoneSession(link, pipe.ncmMac, saved)
            if (saved == null) pairRecords.save(session.pairRecord)
            hub.onViewerJoined = session::requestKeyframe
            hub.onMicrophoneData = session::microphone
            // Other message types are ignored here; a missing `touches` or `knob` does nothing.
            hub.inputHandler = { message ->
                when (message.type) {
                    "touch" -> message.touches?.forEach { session.touch(it.id, it.x, it.y, it.down) }
                    "knob" -> message.knob?.let { session.knob(it.select, it.home, it.back, it.x, it.y, it.wheel) }
                }
            }
            phone.getAndSet(session)?.close()
            // The fps is read once, when the session starts.
            session.start(hub.display.fps, hub::videoConfig, hub::video, hub::audioFormat, hub::audio)
        }
    }
    return pipe
}

internal const val START_NOW_PLAYING_UPDATES = 0x5000
