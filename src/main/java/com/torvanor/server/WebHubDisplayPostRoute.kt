/*
 * Applies a display change sent by POST. The request must carry a token query parameter matching
 * the hub's configured access token and pass WebHub.fromOwnPage. The body is then decoded into a
 * DisplayRequest and handed to the hub's optional applier callback. Each outcome maps to a JSON
 * reply with its own status code.
 */
package com.torvanor.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

/** Body of the display POST route: decodes a [DisplayRequest] and hands it to the hub's applier. */
suspend fun RoutingContext.handleDisplayPost(hub: WebHub) {
    // Either check failing gives 403 before the body is read.
    if (call.request.queryParameters["token"] != hub.config.accessToken ||
        !WebHub.fromOwnPage(call)
    ) {
        call.respondText("{\"error\":\"invalid token\"}", ContentType.Application.Json,
            HttpStatusCode.Forbidden)
        return
    }
    // Any exception while reading or decoding the body becomes a 400 reply.
    val req = try {
        hub.json.decodeFromString(DisplayRequest.serializer(), call.receiveText())
    } catch (e: Exception) {
        call.respondText("{\"error\":\"malformed request\"}", ContentType.Application.Json,
            HttpStatusCode.BadRequest)
        return
    }
    // The property is read once into a local, so the null check and the call use the same callback
    // even if the property changes meanwhile.
    val applier = hub.onApplyDisplay
    if (applier == null) {
        call.respondText("{\"error\":\"display control unavailable\"}",
            ContentType.Application.Json, HttpStatusCode.ServiceUnavailable)
        return
    }
    // The applier returns null on success; otherwise it returns a message that is sent back with
    // 400.
    val error = applier(req)
    if (error != null) {
        call.respondText("{\"error\":\"$error\"}", ContentType.Application.Json,
            HttpStatusCode.BadRequest)
    } else {
        call.respondText("{\"ok\":true}", ContentType.Application.Json)
    }
}
