/*
 * Tests `Application.webHub` and `WebHub` on Ktor's test engine. They cover static files, the
 * token file guarded by `fromOwnPage`, the status and display JSON, display POST checks and
 * persistence, and the viewer socket's greeting, marks, acks, input and page replacement. They
 * also cover `ConfigStore` round trips. `ownPage` makes a client whose Origin matches its Host,
 * and `eventually` polls until a condition holds.
 */
package com.torvanor.server

import io.ktor.client.HttpClient
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class WebHubTest {
    @TempDir lateinit var dir: Path

    private val state get() = dir.resolve("state")

    @Test
    fun `web client files are served and the token file only to the own page`() = testApplication {
        // The web root sits next to `secret.txt`, so a path escaping the root would reach it.
        val web = Files.createDirectories(dir.resolve("web"))
        Files.writeString(web.resolve("index.html"), "<p>index</p>")
        Files.writeString(web.resolve("app.css"), "body{}")
        val logo = byteArrayOf(0x89.toByte(), 0xff.toByte(), 0xfe.toByte(), 0)
        Files.write(web.resolve("logo.png"), logo)
        Files.writeString(dir.resolve("secret.txt"), "secret")
        // Saved before `loadHub`, so the hub uses this web root.
        ConfigStore(state).save(PersistentConfig(webRoot = web.toString()))
        val hub = loadHub(state)
        application { webHub(hub) }

        val css = client.get("/app.css")
        // The content type comes from the file extension.
        assertEquals(ContentType.Text.CSS, css.contentType()?.withoutParameters())
        assertEquals("body{}", css.bodyAsText())
        assertContentEquals(logo, client.get("/logo.png").bodyAsBytes())
        // Paths with no matching file are answered with `index.html`.
        assertEquals("<p>index</p>", client.get("/deep/link?x=1").bodyAsText())
        // A `..` path still gets the index, not the file outside the root.
        assertEquals("<p>index</p>", client.get("/../secret.txt").bodyAsText())

        // An Origin whose authority differs from Host is refused with `{}`.
        val foreign = client.get("/receiver-access.json") {
            header(HttpHeaders.Host, "localhost")
            header(HttpHeaders.Origin, "http://elsewhere")
        }
        assertEquals(HttpStatusCode.Forbidden, foreign.status)
        assertEquals("{}", foreign.bodyAsText())
        // With neither Origin nor Referer the file is refused.
        assertEquals(HttpStatusCode.Forbidden, client.get("/receiver-access.json").status)
        val own = ownPage().get("/receiver-access.json")
        // The own page gets the token written at startup, marked `no-store`.
        assertEquals("{\"token\":\"${hub.config.accessToken}\"}", own.bodyAsText())
        assertEquals("no-store", own.headers[HttpHeaders.CacheControl])
        // Without an Origin header, the Referer's authority is checked against Host.
        val referred = client.get("/receiver-access.json") {
            header(HttpHeaders.Host, "localhost")
            header(HttpHeaders.Referrer, "http://localhost/page")
        }
        assertEquals(HttpStatusCode.OK, referred.status)
    }

    @Test
    fun `with no built client every page says so`() = testApplication {
        // With no web root, no token file is written, and every path answers with the notice.
        ConfigStore(state).save(PersistentConfig(webRoot = dir.resolve("missing").toString()))
        application { webHub(loadHub(state)) }
        assertTrue(client.get("/").bodyAsText().contains("not built yet"))
    }

    @Test
    fun `status and display describe the hub`() = testApplication {
        val hub = loadHub(state)
        application { webHub(hub) }
        hub.sessionActive = true
        hub.phoneName = "Phone"
        // Defaults give 1280×720; `viewers` is 0 because no socket is open.
        assertEquals(
            """{"type":"status","deviceName":"Torvanor","active":true,"width":1280,"height":720,"viewers":0,"phone":"Phone"}""",
            client.get("/api/status").bodyAsText(),
        )
        assertEquals(
            """{"width":1280,"height":720,"fps":30,"uiScale":100,"hevc":false,"areas":[],"area":0}""",
            client.get("/api/display").bodyAsText(),
        )
    }

    @Test
    fun `display post from the own page takes effect and is kept`() = testApplication {
        val hub = loadHub(state)
        application { webHub(hub) }
        val own = ownPage()
        suspend fun post(query: String, body: String, from: HttpClient = own) =
            from.post("/api/display$query") { setBody(body) }
        val token = "?token=${hub.config.accessToken}"

        // The reply is `{"ok":true}`, and a fresh `loadHub` reads the saved 60 fps.
        val ok = post(token, """{"width":1920,"height":1080,"fps":60}""")
        assertEquals("{\"ok\":true}", ok.bodyAsText())
        assertEquals(1920, hub.display.width)
        assertEquals(60, loadHub(state).display.fps)

        // A wrong or missing token is refused, and so is the right token from a client without
        // Origin.
        assertEquals(HttpStatusCode.Forbidden, post("?token=wrong", "{}").status)
        assertEquals(HttpStatusCode.Forbidden, post("", "{}").status)
        assertEquals(HttpStatusCode.Forbidden, post(token, "{}", client).status)
        // Malformed JSON is a bad request.
        assertEquals(HttpStatusCode.BadRequest, post(token, "{\"width\":").status)
        val invalid = post(token, """{"width":0,"height":1080}""")
        assertEquals(HttpStatusCode.BadRequest, invalid.status)
        assertEquals("""{"error":"width, height and fps must be positive"}""", invalid.bodyAsText())
        // One area makes index 1 invalid; the height stays 1080 from the first post.
        val area = post(token, """{"width":8,"height":8,"areas":[{"width":4,"height":4}],"area":1}""")
        assertEquals(HttpStatusCode.BadRequest, area.status)
        assertEquals(1080, hub.display.height)
    }

    @Test
    fun `viewer socket greets, acks marks and hands requests and input to the hub`() = testApplication {
        val hub = loadHub(state)
        application { webHub(hub) }
        val heard = CopyOnWriteArrayList<String>()
        // A stored config means a video config frame (kind 1) follows the hello, and joining asks
        // stream 0 for a keyframe.
        hub.configByStream[0] = byteArrayOf(7) to false
        hub.onViewerJoined = { heard += "keyframe $it" }
        hub.onMicrophoneData = { second, pcm -> heard += "mic $second ${pcm.size}" }
        hub.inputHandler = { heard += "${it.type} ${it.touches?.single()?.x ?: it.knob?.wheel}" }
        ownPage().webSocket("/api/viewer?token=${hub.config.accessToken}&page=p1") {
            val hello = hub.json.decodeFromString(ServerMessage.serializer(), (incoming.receive() as Frame.Text).readText())
            // The hello has the default now-playing, revision 0, the device name, an inactive
            // session, the display size and one viewer.
            val expected = ServerMessage("hello", NowPlaying(), null, 0, "Torvanor", false, 1280, 720, 1, null)
            assertEquals(expected, hello)
            assertEquals(1, (incoming.receive() as Frame.Binary).data[0].toInt())
            send(Frame.Text("""{"type":"ping"}"""))
            send(Frame.Text("""{"type":"touch","touches":[{"id":1,"x":0.5,"y":0.25,"down":true}]}"""))
            send(Frame.Text("""{"type":"knob","knob":{"wheel":-2}}"""))
            // Tag 16 reaches the callback as false and tag 17 as true, each with the bytes after
            // the tag.
            send(Frame.Binary(true, byteArrayOf(16, 1, 2)))
            send(Frame.Binary(true, byteArrayOf(17, 1)))
            send(Frame.Text("""{"type":"keyframe"}"""))

            eventually { hub.clients.size == 1 }
            val viewer = hub.clients.single()
            // Sixty seconds ahead, the gate is still open before any ack, even with a huge queue.
            val later = System.nanoTime() + 60_000_000_000L
            assertTrue(viewer.lag.open(later, Long.MAX_VALUE / 2))
            val texts = mutableListOf<String>()
            while (texts.count { it.contains("mark") } < 2) {
                val text = (incoming.receive() as Frame.Text).readText().also { texts += it }
                if (texts.size == 1 || !text.contains("mark")) continue
                // Echoes the mark back as an ack by changing only its type.
                send(Frame.Text(text.replace("\"mark\",", "\"ack\",")))
            }
            assertTrue("""{"type":"pong"}""" in texts)
            // After acks, the same far-future check closes the gate.
            eventually { !viewer.lag.open(later, Long.MAX_VALUE / 2) }
            eventually { heard.size == 6 }
            // Handlers see the messages in sending order, and the keyframe text asks stream 0
            // again.
            assertEquals(listOf("keyframe 0", "touch 0.5", "knob -2", "mic false 2", "mic true 1", "keyframe 0"), heard)
        }
    }

    @Test
    fun `viewer socket refuses a wrong token or a foreign page and replaces a page's viewer`() = testApplication {
        val hub = loadHub(state)
        application { webHub(hub) }
        val own = ownPage()
        val foreign = createClient { install(WebSockets) }
        val token = hub.config.accessToken
        // Each case is closed with `VIOLATED_POLICY`.
        for ((from, query) in listOf(own to "token=wrong", foreign to "token=$token")) {
            from.webSocket("/api/viewer?$query") {
                assertEquals(CloseReason.Codes.VIOLATED_POLICY.code, closeReason.await()?.code)
            }
        }
        val first = own.webSocketSession("/api/viewer?token=$token&page=p1")
        eventually { hub.clients.size == 1 }
        // A second viewer for page `p1` replaces the first, whose incoming channel then ends.
        val second = own.webSocketSession("/api/viewer?token=$token&page=p1")
        withTimeout(5_000) { for (frame in first.incoming) continue }
        eventually { hub.clients.size == 1 && hub.clients.single().session != null }
        // The replacement still gets its greeting.
        second.incoming.receive()
        assertEquals(1, hub.clients.size)
    }

    @Test
    fun `config store round trips and gives null for an unreadable file`() {
        val store = ConfigStore(state)
        val config = PersistentConfig(deviceName = "Car", display = DisplayPrefs(width = 800, areas = listOf(ViewArea(4, 3))))
        store.save(config)
        assertEquals(config, store.load())
        Files.writeString(state.resolve("config.json"), "{not json")
        assertNull(store.load())
        // Saving leaves no `config.json.tmp` behind.
        assertFalse(Files.exists(state.resolve("config.json.tmp")))
    }
}

/** A client whose requests come from the hub's own page. */
internal fun ApplicationTestBuilder.ownPage(): HttpClient = createClient {
    install(WebSockets)
    // Host and Origin name the same authority, so `fromOwnPage` accepts these requests.
    defaultRequest { header(HttpHeaders.Host, "localhost"); header(HttpHeaders.Origin, "http://localhost") }
}

/**
 * Polls every 20 ms; after 10 s `withTimeout` throws and fails the test.
 */
internal suspend fun eventually(condition: () -> Boolean) =
    withTimeout(10_000) { while (!condition()) delay(20) }
