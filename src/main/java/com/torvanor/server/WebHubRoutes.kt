package com.torvanor.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.withCharsetIfNeeded
import io.ktor.server.request.uri
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import java.nio.file.Files
import java.nio.file.Path

internal suspend fun RoutingContext.serveWebRoot(webRoot: Path, hub: WebHub) {
    // Query string is dropped and leading slashes stripped so "/" and "" both map to index.html.
    val path = call.request.uri.substringBefore('?').trimStart('/').ifEmpty { "index.html" }
    if (path == "receiver-access.json") {
        // NOT the SPA fallback: a missing file must not 200 with index.html.
        val published = webRoot.resolve("receiver-access.json")
        // Both a foreign caller and an unpublished file get the same 403 with "{}", so the
        // response does not reveal whether the file exists.
        if (!WebHub.fromOwnPage(call) || !Files.isRegularFile(published)) {
            call.respondText(
                "{}",
                ContentType.Application.Json,
                HttpStatusCode.Forbidden
            )
            return
        }
        // Only our own page can read it (CORP blocks cross-origin embeds),
        // and it must never be served from a cache.
        call.response.headers.append("Cross-Origin-Resource-Policy", "same-origin")
        call.response.headers.append("Cache-Control", "no-store")
        call.respondText(Files.readString(published), ContentType.Application.Json)
        return
    }
    // Normalizing before the startsWith check collapses ".." segments, so a request like
    // "../secret" resolves outside webRoot and falls back to index.html instead of being read.
    val candidate = webRoot.resolve(path).normalize()
    val target = if (candidate.startsWith(webRoot) && Files.isRegularFile(candidate)) {
        candidate
    } else {
        webRoot.resolve("index.html") // SPA fallback: deep links and refresh
    }
    // Only reached when index.html itself is absent, i.e. before the web client is built.
    if (!Files.isRegularFile(target)) {
        call.respondText("torvanor: the browser client is not built yet. " +
            "Run `cd web && npm install && npm run build`, then reload.")
        return
    }
    call.respondBytes(Files.readAllBytes(target), hub.contentTypeFor(target.fileName.toString()).withCharsetIfNeeded(Charsets.UTF_8))
}
