package com.torvanor.server

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

/** Body of the status GET route: responds with the hub's status JSON. */
suspend fun RoutingContext.respondStatus(hub: WebHub) {
    // The JSON text comes from the hub unchanged, with no status code set, so this route always
    // answers 200.
    call.respondText(hub.statusJson(), ContentType.Application.Json)
}
