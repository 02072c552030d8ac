/*
 * Keeps one WebSocket to a GraphQL endpoint that speaks the graphql-transport-ws subprotocol, and
 * carries any number of subscriptions over it. start launches a loop that opens a socket, polls
 * until a listener callback or the watchdog clears the socket field, then backs off and retries. A
 * connection_ack sets the state to CONNECTED, resends every stored operation and arms the
 * watchdog. Each subscribe collection stores its request under a fresh id in a map that the ack
 * handler also reads, and takes its frames from a shared flow that the listener fills. After stop,
 * start does nothing.
 */
package cloud.zentalia.liveandaichat.transport

import cloud.zentalia.liveandaichat.ConnectionState
import cloud.zentalia.liveandaichat.model.ReconnectPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext

/**
 * Subscription client over WebSocket using the `graphql-transport-ws` subprotocol.
 */
class WsSubscriptionClient internal constructor(
    private val endpoint: String,
    private val apiKey: String,
    private val httpClient: OkHttpClient,
    private val json: Json,
    private val reconnect: ReconnectPolicy = ReconnectPolicy(),
    private val heartbeatTimeoutMs: Long = 30_000L,
    parentContext: CoroutineContext = Dispatchers.IO,
) : SubscriptionClient {

    /**
     * SupervisorJob keeps a failure in one launched job, the connect loop or the watchdog, from
     * cancelling the other.
     */
    private val scope = CoroutineScope(parentContext + SupervisorJob())

    /**
     * Starts IDLE, and only stop returns it to IDLE; a lost socket leaves it DISCONNECTED.
     */
    private val _connectionState = MutableStateFlow(ConnectionState.IDLE)
    override val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /** opId -> SubscriptionRequest, kept so we can resubscribe after reconnect. */
    private val operations = mutableMapOf<String, SubscriptionRequest>()
    /**
     * Guards operations against concurrent use by collectors, stop and the ack handler's snapshot.
     */
    private val opLock = Any()

    /**
     * Pairs of operation id and raw frame, with no replay. tryEmit drops a frame when the 64-slot
     * buffer is full, and discards it when nobody is collecting.
     */
    private val incoming = MutableSharedFlow<Pair<String, JsonElement>>(extraBufferCapacity = 64)

    /**
     * Non-null from newWebSocket until a close, failure, watchdog timeout or stop clears it;
     * connectLoop treats null as "connection gone".
     */
    @Volatile private var webSocket: WebSocket? = null
    @Volatile private var connectJob: Job? = null
    @Volatile private var watchdogJob: Job? = null
    @Volatile private var stopped = false

    /**
     * Counts consecutive reconnects without an ack, because each connection_ack resets it to 0;
     * maxAttempts therefore limits a run of failures, not the total.
     */
    private val attempts = AtomicLong(0)
    private val lastEventAt = AtomicLong(System.currentTimeMillis())

    /**
     * A second start while the loop job is active is ignored; once the loop has given up, start
     * launches a new one.
     */
    override fun start() {
        if (stopped) return
        if (connectJob?.isActive == true) return
        connectJob = scope.launch { connectLoop() }
    }

    override fun stop() {
        // The flag is set first so connectLoop and the watchdog exit rather than reconnect after
        // the socket is closed.
        stopped = true
        connectJob?.cancel()
        watchdogJob?.cancel()
        webSocket?.close(1000, "client stop")
        webSocket = null
        synchronized(opLock) { operations.clear() }
        _connectionState.value = ConnectionState.IDLE
        scope.cancel()
    }

    /**
     * The flow is cold, so each collection gets its own id. It sends subscribe now only when
     * CONNECTED; otherwise the next connection_ack sends it from the map.
     */
    override fun subscribe(request: SubscriptionRequest): Flow<JsonObject> = flow {
        val opId = UUID.randomUUID().toString()
        synchronized(opLock) { operations[opId] = request }

        if (connectionState.value == ConnectionState.CONNECTED) {
            sendSubscribe(opId, request)
        }

        try {
            // incoming has no replay, so frames for this id that arrive before collection starts
            // are not seen here. The server ends the operation with "error" or "complete", and
            // the flow completes there.
            incoming.filter { it.first == opId }.map { it.second }.takeWhile { msg ->
                (msg as? JsonObject)?.get("type")?.toString()?.trim('"') !in setOf("error", "complete")
            }.collect { msg ->
                val obj = msg as? JsonObject ?: return@collect
                // Only "next" frames get here. For
                // {"type":"next","id":"a","payload":{"data":{"n":1}}} it emits {"n":1}; a frame
                // without an object payload or data is skipped.
                when (obj["type"]?.toString()?.trim('"')) {
                    "next" -> {
                        val payload = obj["payload"] as? JsonObject ?: return@collect
                        val data = payload["data"] as? JsonObject ?: return@collect
                        emit(data)
                    }
                }
            }
        } finally {
            // Runs on server end, collector cancellation or error. Removing the id stops later
            // resubscribes, and failures while sending complete are swallowed.
            synchronized(opLock) { operations.remove(opId) }
            runCatching { sendComplete(opId) }
        }
    }

    /**
     * With maxAttempts 3, a fourth drop without an ack in between makes attempt 4, sets
     * DISCONNECTED and ends the loop.
     */
    private suspend fun connectLoop() {
        while (!stopped) {
            try {
                _connectionState.value = ConnectionState.CONNECTING
                openWs()
                // Loop will exit when WS closes (onClosed/onFailure); then re-enter.
                while (!stopped && webSocket != null) {
                    // Polling every 500 ms means a lost socket is noticed up to half a second
                    // late.
                    delay(500)
                }
            } catch (t: Throwable) {
                _connectionState.value = ConnectionState.DISCONNECTED
            }
            if (stopped) return

            val attempt = attempts.incrementAndGet().toInt()
            if (attempt > reconnect.maxAttempts) {
                _connectionState.value = ConnectionState.DISCONNECTED
                return
            }
            // attempt - 1 makes the first retry use backoff index 0.
            delay(Backoff.delayFor(reconnect, attempt - 1))
        }
    }

    /**
     * The api key goes both in a header on the upgrade request and in the connection_init payload.
     */
    private fun openWs() {
        val req = Request.Builder()
            .url(endpoint)
            .addHeader("Sec-WebSocket-Protocol", "graphql-transport-ws")
            .addHeader("x-api-key", apiKey)
            .build()

        // newWebSocket returns before the handshake completes; the field is non-null during the
        // handshake, so the polling loop waits through it.
        // The lock is held until the new socket is stored; its callbacks take it too, so a fast
        // failure cannot clear the field before the dead socket lands in it.
        synchronized(this) { webSocket = httpClient.newWebSocket(req, object : WebSocketListener() {
            // The state stays CONNECTING until the server answers connection_init with
            // connection_ack.
            override fun onOpen(ws: WebSocket, response: Response) {
                lastEventAt.set(System.currentTimeMillis())
                val init = buildJsonObject {
                    put("type", "connection_init")
                    put("payload", buildJsonObject { put("apiKey", apiKey) })
                }
                ws.send(init.toString())
            }

            override fun onMessage(ws: WebSocket, text: String) {
                lastEventAt.set(System.currentTimeMillis())
                val msg = runCatching { json.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: return
                when (msg["type"]?.toString()?.trim('"')) {
                    "connection_ack" -> {
                        attempts.set(0)
                        _connectionState.value = ConnectionState.CONNECTED
                        // Resubscribe all active operations.
                        val snapshot = synchronized(opLock) { operations.toMap() }
                        snapshot.forEach { (id, req) -> sendSubscribe(id, req) }
                        // The watchdog starts only after an ack, so a socket that opens but never
                        // acks is not timed out by it.
                        startWatchdog()
                    }
                    "ping" -> ws.send(buildJsonObject { put("type", "pong") }.toString())
                    "next", "error", "complete" -> {
                        // A frame without an id cannot be routed to a subscriber and is dropped.
                        val opId = msg["id"]?.toString()?.trim('"') ?: return
                        incoming.tryEmit(opId to msg)
                    }
                }
            }

            // Binary frames carry nothing for this protocol and only count as liveness.
            override fun onMessage(ws: WebSocket, bytes: ByteString) {
                lastEventAt.set(System.currentTimeMillis())
            }

            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                // Answering the peer's close completes the closing handshake so that onClosed
                // follows.
                ws.close(code, reason)
            }

            // The end of a socket that is no longer the current one, dropped by the watchdog or
            // stop(), leaves its successor and the state alone.
            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                synchronized(this@WsSubscriptionClient) { if (webSocket !== ws) return; webSocket = null }
                _connectionState.value = ConnectionState.DISCONNECTED
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                synchronized(this@WsSubscriptionClient) { if (webSocket !== ws) return; webSocket = null }
                _connectionState.value = ConnectionState.DISCONNECTED
            }
        }) }
    }

    /**
     * Checks every half timeout. With 30000 ms it checks every 15 s, so a silent link is dropped
     * between 30 and 45 s after its last frame. Clearing the field lets connectLoop leave its poll
     * and back off, and the old socket's onClosed then finds a different field and returns.
     */
    private fun startWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            while (!stopped) {
                delay(heartbeatTimeoutMs / 2)
                val idle = System.currentTimeMillis() - lastEventAt.get()
                if (idle > heartbeatTimeoutMs) {
                    webSocket?.close(4408, "heartbeat timeout")
                    webSocket = null
                    _connectionState.value = ConnectionState.DISCONNECTED
                    return@launch
                }
            }
        }
    }

    /**
     * Null variables or operationName are left out of the payload. With no socket the frame is not
     * sent, and the next ack resends it from the map.
     */
    private fun sendSubscribe(opId: String, req: SubscriptionRequest) {
        val msg = buildJsonObject {
            put("id", opId)
            put("type", "subscribe")
            put("payload", buildJsonObject {
                put("query", req.query)
                req.variables?.let { put("variables", it) }
                req.operationName?.let { put("operationName", it) }
            })
        }
        webSocket?.send(msg.toString())
    }

    /**
     * Tells the server to stop the operation; with no socket nothing is sent.
     */
    private fun sendComplete(opId: String) {
        val msg = buildJsonObject {
            put("id", opId)
            put("type", "complete")
        }
        webSocket?.send(msg.toString())
    }
}
