// Part of the stand-in for the vendor's chat server (see ChatServer.kt): the HTTPS endpoints on
// Ktor. GraphQL on POST /service, SSE subscriptions on /graphql/stream, graphql-transport-ws on
// /graphql/ws, presigned uploads and their files, and the agent console (Console.kt).
//
// Settings (system properties): chatserver.port (443), chatserver.host (127.0.0.1),
// chatserver.keystore and chatserver.keystorePassword (a PKCS12 key for service.chatvendor.example),
// chatserver.orgs (stubs/chat-server/orgs.json), chatserver.publicUrl (the SDK's pinned base URL).
package chatserver

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.response.respondText
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.writeStringUtf8
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Heartbeats go out well inside the SDK's 30 s watchdog. */
const val HEARTBEAT_MS = 10_000L

fun main() {
    val password = System.getProperty("chatserver.keystorePassword", "changeit").toCharArray()
    val keyStore = KeyStore.getInstance("PKCS12").apply {
        FileInputStream(System.getProperty("chatserver.keystore", "target/chat-server.p12")).use { load(it, password) }
    }
    val server = ChatServer.load(
        File(System.getProperty("chatserver.orgs", "stubs/chat-server/orgs.json")),
        System.getProperty("chatserver.publicUrl", "https://service.chatvendor.example"),
    )
    embeddedServer(Netty, configure = {
        // HTTP/1.1 only: over Netty's HTTP/2 an open event stream held back other calls on its connection.
        enableHttp2 = false
        sslConnector(keyStore, keyStore.aliases().nextElement(), { password }, { password }) {
            host = System.getProperty("chatserver.host", "127.0.0.1")
            port = System.getProperty("chatserver.port", "443").toInt()
        }
    }) { chatServer(server) }.start(wait = true)
}

fun Application.chatServer(server: ChatServer) {
    install(WebSockets)
    launch {
        while (isActive) {
            delay(HEARTBEAT_MS)
            server.heartbeat()
        }
    }
    val sseStreams = ConcurrentHashMap<String, SseStream>()

    routing {
        post("/service") {
            if (server.down()) return@post call.respondText(errors("Service unavailable", "SERVICE_UNAVAILABLE", false).toString(), ContentType.Application.Json, HttpStatusCode.ServiceUnavailable)
            val (status, body) = graphql {
                val req = Json.parseToJsonElement(call.receiveText()).jsonObject
                val query = req["query"]?.jsonPrimitive?.contentOrNull ?: throw GqlError("BAD_USER_INPUT", "query is required")
                buildJsonObject { put("data", server.execute(call.apiKey(), query, req["variables"] as? JsonObject ?: JsonObject(emptyMap()))) }
            }
            call.respondText(body.toString(), ContentType.Application.Json, status)
        }

        // ── SSE: PUT reserves a token, GET streams, POST subscribes, DELETE unsubscribes ──
        put("/graphql/stream") {
            val key = call.apiKey()
            when {
                key !in server.orgs -> call.respondText("Unknown API key", status = HttpStatusCode.Unauthorized)
                server.down() -> call.respondText("Service unavailable", status = HttpStatusCode.ServiceUnavailable)
                else -> {
                    val token = UUID.randomUUID().toString()
                    val stream = SseStream(key)
                    sseStreams[token] = stream
                    server.streams += stream
                    call.respondText(token)
                }
            }
        }
        get("/graphql/stream") {
            val token = call.request.headers["X-GraphQL-Event-Stream-Token"]
            val stream = sseStreams[token]
            if (stream == null || stream.apiKey != call.apiKey()) return@get call.respondText("Unknown stream token", status = HttpStatusCode.Unauthorized)
            call.response.headers.append("Cache-Control", "no-cache")
            call.respondBytesWriter(ContentType.Text.EventStream) {
                try {
                    writeStringUtf8(": connected\n\n")
                    flush()
                    for (event in stream.out) {
                        writeStringUtf8(event)
                        flush()
                    }
                } finally {
                    sseStreams.remove(token)
                    server.streams.remove(stream)
                }
            }
        }
        post("/graphql/stream") {
            val stream = sseStreams[call.request.headers["X-GraphQL-Event-Stream-Token"]]
                ?: return@post call.respondText("Unknown stream token", status = HttpStatusCode.Unauthorized)
            val (status, body) = graphql {
                val req = Json.parseToJsonElement(call.receiveText()).jsonObject
                val opId = req["extensions"]?.jsonObject?.get("operationId")?.jsonPrimitive?.contentOrNull
                    ?: throw GqlError("BAD_USER_INPUT", "extensions.operationId is required")
                server.subscribe(stream, opId, req["query"]?.jsonPrimitive?.content ?: "", req["variables"] as? JsonObject ?: JsonObject(emptyMap()))
                buildJsonObject { put("operationId", opId) }
            }
            call.respondText(body.toString(), ContentType.Application.Json, if (status == HttpStatusCode.OK) HttpStatusCode.Accepted else status)
        }
        delete("/graphql/stream") {
            sseStreams[call.request.headers["X-GraphQL-Event-Stream-Token"]]?.subs?.remove(call.request.queryParameters["operationId"])
            call.respondText("", status = HttpStatusCode.OK)
        }

        // ── graphql-transport-ws ──
        webSocket("/graphql/ws", protocol = "graphql-transport-ws") {
            if (server.down()) return@webSocket close(CloseReason(CloseReason.Codes.TRY_AGAIN_LATER, "Service unavailable"))
            var stream: WsStream? = null
            try {
                for (frame in incoming) {
                    // Non-text frames and text that is not a JSON object are skipped, and so are
                    // unknown message types; the graphql-transport-ws protocol instead closes the
                    // socket with 4400.
                    val msg = (frame as? Frame.Text)?.let { runCatching { Json.parseToJsonElement(it.readText()).jsonObject }.getOrNull() } ?: continue
                    val id = msg["id"]?.jsonPrimitive?.contentOrNull
                    when (msg["type"]?.jsonPrimitive?.contentOrNull) {
                        "connection_init" -> {
                            val key = msg["payload"]?.jsonObject?.get("apiKey")?.jsonPrimitive?.contentOrNull ?: call.apiKey()
                            if (key !in server.orgs) return@webSocket close(CloseReason(4403, "Forbidden"))
                            // A second connection_init registers one more stream with the server
                            // and is acknowledged again; the graphql-transport-ws protocol instead
                            // closes the socket with 4429.
                            stream = WsStream(key, this).also { server.streams += it }
                            stream.send(buildJsonObject { put("type", "connection_ack") })
                        }
                        "subscribe" -> {
                            val s = stream ?: return@webSocket close(CloseReason(4401, "Unauthorized"))
                            val payload = msg["payload"]?.jsonObject
                            runCatching {
                                server.subscribe(s, id!!, payload?.get("query")?.jsonPrimitive?.content ?: "", payload?.get("variables") as? JsonObject ?: JsonObject(emptyMap()))
                            }.onFailure { e ->
                                s.send(buildJsonObject {
                                    put("id", id); put("type", "error")
                                    put("payload", buildJsonArray { add(buildJsonObject { put("message", e.message ?: "Bad subscription") }) })
                                })
                            }
                        }
                        "complete" -> stream?.subs?.remove(id)
                        "ping" -> stream?.send(buildJsonObject { put("type", "pong") })
                    }
                }
            } finally {
                stream?.let { server.streams.remove(it) }
            }
        }

        // ── Presigned uploads and the files they serve ──
        put("/uploads/{fileId}") {
            val ok = server.storeUpload(call.parameters["fileId"]!!, call.receive<ByteArray>())
            call.respondText("", status = if (ok) HttpStatusCode.OK else HttpStatusCode.BadRequest)
        }
        get("/files/{fileId}/{name}") {
            val (mime, bytes) = server.file(call.parameters["fileId"]!!) ?: return@get call.respondText("Not found", status = HttpStatusCode.NotFound)
            call.respondBytes(bytes, ContentType.parse(mime))
        }

        // The demo org's logo: one solid square in its brand colour.
        get("/assets/logo.png") {
            val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB).apply {
                createGraphics().run { color = Color(0x7C3AED); fillRect(0, 0, 64, 64); dispose() }
            }
            call.respondBytes(ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray(), ContentType.Image.PNG)
        }

        console(server)
    }
}

private fun ApplicationCall.apiKey(): String = request.headers["x-api-key"].orEmpty()

private fun ChatServer.down() = System.currentTimeMillis() < downUntil

/** Runs a GraphQL step; a GqlError becomes an `errors` body, UNAUTHENTICATED with HTTP 401. */
suspend fun graphql(block: suspend () -> JsonObject): Pair<HttpStatusCode, JsonObject> = try {
    HttpStatusCode.OK to block()
} catch (e: GqlError) {
    (if (e.code == "UNAUTHENTICATED") HttpStatusCode.Unauthorized else HttpStatusCode.OK) to errors(e.message, e.code, e.conversationClosed)
} catch (e: IllegalArgumentException) {
    HttpStatusCode.OK to errors(e.message, "BAD_USER_INPUT", false)
} catch (e: NoSuchElementException) {
    HttpStatusCode.OK to errors(e.message, "BAD_USER_INPUT", false)
}

private fun errors(message: String?, code: String, closed: Boolean) = buildJsonObject {
    put("errors", buildJsonArray {
        add(buildJsonObject {
            put("message", message ?: code)
            put("extensions", buildJsonObject { put("code", code); if (closed) put("conversationClosed", true) })
        })
    })
}

class SseStream(apiKey: String) : Stream(apiKey) {
    val out = Channel<String>(Channel.UNLIMITED)
    override fun next(opId: String, data: JsonObject) {
        val event = buildJsonObject { put("id", opId); put("payload", buildJsonObject { put("data", data) }) }
        out.trySend("event: next\ndata: $event\n\n")
    }
    override fun close() { out.close() }
}

class WsStream(apiKey: String, private val session: DefaultWebSocketServerSession) : Stream(apiKey) {
    private val out = Channel<String>(Channel.UNLIMITED)
    init {
        session.launch { for (text in out) session.send(Frame.Text(text)) }
    }
    fun send(message: JsonObject) { out.trySend(message.toString()) }
    override fun next(opId: String, data: JsonObject) =
        send(buildJsonObject { put("id", opId); put("type", "next"); put("payload", buildJsonObject { put("data", data) }) })
    override fun close() {
        out.close()
        session.launch { session.close(CloseReason(CloseReason.Codes.GOING_AWAY, "Streams dropped")) }
    }
}
