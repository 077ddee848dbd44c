package com.torvanor.server

import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import java.nio.file.Path

/** Starts the hub: `java -jar torvanor-server.jar [stateDir]`, the state dir being `state` by default. */
fun main(args: Array<String>) {
    val hub = loadHub(Path.of(args.getOrNull(0) ?: "state"))
    WebHub.log.info("open http://localhost:{}/?token={}", hub.config.port, hub.config.accessToken)
    embeddedServer(CIO, port = hub.config.port) { webHub(hub) }.start(wait = true)
}

/** The hub with the saved settings, or the defaults saved at once so the file lists every setting. */
internal fun loadHub(stateDir: Path): WebHub {
    val store = ConfigStore(stateDir)
    val hub = WebHub(store.load() ?: PersistentConfig())
    store.save(hub.config)
    hub.onApplyDisplay = { request -> applyDisplay(hub, store, request) }
    return hub
}

private fun applyDisplay(hub: WebHub, store: ConfigStore, request: DisplayRequest): String? {
    if (request.width <= 0 || request.height <= 0 || request.fps <= 0) return "width, height and fps must be positive"
    if (request.areas.isNotEmpty() && request.area !in request.areas.indices) return "area ${request.area} is not among the areas"
    val display = with(request) { DisplayPrefs(width, height, fps, uiScale, hevc, areas, area) }
    hub.config = hub.config.copy(display = display)
    store.save(hub.config)
    return null
}
