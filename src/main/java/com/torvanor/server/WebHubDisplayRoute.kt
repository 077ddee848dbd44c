package com.torvanor.server

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

/** Body of the display GET route: responds with the hub's display JSON. */
suspend fun RoutingContext.respondDisplay(hub: WebHub) {
    // The JSON text is passed through as given; no token is checked here, unlike the display POST.
    call.respondText(hub.displayJson(), ContentType.Application.Json)
}
