/*
 * Keeps one server-sent-events stream open and multiplexes many subscription operations over it,
 * with REST calls to start and end each operation. start launches a loop that reserves a token
 * with PUT, opens the GET stream, waits until the current source is cleared, then backs off and
 * tries again. Each collection of subscribe registers an operation id in a shared map and filters
 * the shared incoming flow for that id; onOpen re-posts every registered operation. A watchdog
 * drops a silent stream, and stop is final because start returns early once stopped is set.
 */
package cloud.zentalia.liveandaichat.transport

import cloud.zentalia.liveandaichat.ConnectionState
import cloud.zentalia.liveandaichat.model.ReconnectPolicy
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/**
 * SSE subscription client (streaming) + REST commands.
 *
 * Endpoints:
 * - PUT  {endpoint} -> reserves the event stream token
 * - GET  {endpoint}  (Accept: text/event-stream) -> events
 * - POST/DELETE {endpoint} -> subscribe/unsubscribe operations
 */
class SseSubscriptionClient(
    private val endpoint: String,
    private val apiKey: String,
    private val httpClient: OkHttpClient,
    private val json: Json,
    private val reconnect: ReconnectPolicy = ReconnectPolicy(),
    private val heartbeatTimeoutMs: Long = 30_000,
    parentContext: CoroutineContext = Dispatchers.IO,
) : SubscriptionClient {

    /**
     * The SupervisorJob keeps a failing child, such as the watchdog, from cancelling the connect
     * loop; stop cancels the whole scope.
     */
    private val scope = CoroutineScope(parentContext + SupervisorJob())
    private val mediaType = "application/json; charset=utf-8".toMediaType()

    private val _connectionState = MutableStateFlow(ConnectionState.IDLE)
    override val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /**
     * Entries are added per collection and removed when the flow ends or the server sends
     * complete; onOpen reads a snapshot to resubscribe, so every access goes through opLock.
     */
    private data class Live(val opId: String, val request: SubscriptionRequest)
    private val operations = mutableMapOf<String, Live>() // opId -> live
    private val opLock = Any()

    // Downstream multiplexed events.
    private val incoming = MutableSharedFlow<Pair<String, JsonElement>>(extraBufferCapacity = 256)

    /**
     * These fields are written from callers, coroutines and OkHttp callback threads, hence
     * volatile.
     */
    @Volatile private var eventSource: EventSource? = null
    @Volatile private var connectJob: Job? = null
    @Volatile private var watchdogJob: Job? = null
    @Volatile private var stopped = false
    @Volatile private var token: String? = null

    /**
     * Counts rounds since the last successful open; onOpen resets it to zero.
     */
    private val attempts = AtomicLong(0)
    private val lastEventAt = AtomicLong(System.currentTimeMillis())

    /**
     * A loop that is still active is reused, so repeated calls do not open parallel connections.
     */
    override fun start() {
        if (stopped) return
        if (connectJob?.isActive == true) return
        connectJob = scope.launch { connectLoop() }
    }

    /**
     * stopped is set first so the connect loop and watchdog exit; clearing token makes later
     * sendComplete calls from finishing flows return without a request.
     */
    override fun stop() {
        stopped = true
        connectJob?.cancel()
        watchdogJob?.cancel()
        eventSource?.cancel()
        eventSource = null
        token = null
        synchronized(opLock) { operations.clear() }
        _connectionState.value = ConnectionState.IDLE
        scope.cancel()
    }

    /**
     * The flow is cold, so each collection gets a fresh operation id. While not connected, the
     * operation only waits in the map until onOpen posts it.
     */
    override fun subscribe(request: SubscriptionRequest): Flow<JsonObject> = flow {
        val opId = UUID.randomUUID().toString()
        val live = Live(opId, request)

        synchronized(opLock) { operations[opId] = live }

        // If already connected, subscribe immediately. The blocking call runs on the IO pool, not
        // on the collector's thread, which may be the main thread.
        if (_connectionState.value == ConnectionState.CONNECTED) {
            withContext(Dispatchers.IO) { sendSubscribe(opId, request) }
        }

        try {
            incoming
                .filter { (id, _) -> id == opId }
                .map { (_, payload) -> payload as? JsonObject }
                // JsonNull marks the server's end of the operation; the flow completes there.
                .takeWhile { it != null }
                .collect { obj ->
                    obj?.let {
                        // Objects without a payload.data object are skipped without ending the
                        // flow.
                        val payload = it["payload"] as? JsonObject ?: return@collect
                        val data = payload["data"] as? JsonObject ?: return@collect
                        emit(data)
                    }
                }
        } finally {
            // Runs when the collector is cancelled too, so the unsubscribe runs non-cancellable on
            // the IO pool. Unsubscribe errors are swallowed so they cannot replace the original
            // exception.
            synchronized(opLock) { operations.remove(opId) }
            // By this point stop may have cleared token, in which case sendComplete sends nothing.
            runCatching { withContext(NonCancellable + Dispatchers.IO) { sendComplete(opId) } }
        }
    }

    /**
     * Every round that ends, whether the token PUT fails or an opened stream drops, counts as an
     * attempt. With maxAttempts 3, the fourth consecutive failure ends the loop; a successful open
     * resets the count, so the next drop is attempt 1 again.
     */
    private suspend fun connectLoop() {
        while (!stopped) {
            try {
                _connectionState.value = ConnectionState.CONNECTING
                // reserveToken blocks, so this runs on the scope's dispatcher, which defaults to
                // the IO pool.
                if (!reserveToken()) {
                    _connectionState.value = ConnectionState.DISCONNECTED
                } else {
                    openSse()
                    // Wait until closed/failed.
                    while (!stopped && eventSource != null) {
                        delay(500)
                    }
                }
            } catch (_: Throwable) {
                _connectionState.value = ConnectionState.DISCONNECTED
            }

            if (stopped) break

            val attempt = attempts.incrementAndGet().toInt()
            if (attempt > reconnect.maxAttempts) {
                _connectionState.value = ConnectionState.DISCONNECTED
                break
            }
            // The first retry passes index 0 to Backoff.
            delay(Backoff.delayFor(reconnect, attempt - 1))
        }
    }

    /**
     * Returns false for a non-success status, an empty trimmed body or any exception; otherwise
     * the trimmed body becomes the token used by every later request.
     */
    private fun reserveToken(): Boolean {
        val req = Request.Builder()
            .url(endpoint)
            .addHeader("x-api-key", apiKey)
            .put(ByteArray(0).toRequestBody())
            .build()

        return try {
            // The early returns inside use still close the response.
            httpClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return false
                val t = resp.body?.string()?.trim().orEmpty()
                if (t.isEmpty()) return false
                token = t
                true
            }
        } catch (_: Throwable) {
            false
        }
    }

    private fun openSse() {
        // Without a token no source is created, so the wait in connectLoop ends at once and the
        // round counts as a failure.
        val token = this.token ?: return
        val req = Request.Builder()
            .url(endpoint)
            .addHeader("Accept", "text/event-stream")
            .addHeader("x-api-key", apiKey)
            .addHeader("X-GraphQL-Event-Stream-Token", token)
            .get()
            .build()

        val factory = EventSources.createFactory(httpClient)
        // The lock is held until the new source is stored; its callbacks take it too, so a fast
        // failure cannot clear the field before the dead source lands in it.
        synchronized(this) { eventSource = factory.newEventSource(req, object : EventSourceListener() {
            override fun onOpen(source: EventSource, response: Response) {
                // Resetting here means the next drop restarts backoff from the first step.
                attempts.set(0)
                lastEventAt.set(System.currentTimeMillis())
                _connectionState.value = ConnectionState.CONNECTED

                // Re-subscribe active operations after reconnect.
                val snapshot = synchronized(opLock) { operations.toMap() }
                // These blocking posts run on the callback thread; a failure for one operation
                // does not stop the others.
                for (live in snapshot.values) {
                    runCatching { sendSubscribe(live.opId, live.request) }
                }
                startWatchdog()
            }

            override fun onEvent(source: EventSource, id: String?, type: String?, data: String) {
                // Any event, even a blank one, counts as a heartbeat for the watchdog.
                lastEventAt.set(System.currentTimeMillis())
                if (data.isBlank()) return

                val payload = runCatching { json.parseToJsonElement(data) }.getOrNull() ?: return
                val obj = payload as? JsonObject ?: return
                // A JSON string id prints with quotes, so {"id":"abc"} gives "\"abc\"", which
                // trimming turns into abc; a numeric id 5 gives 5.
                val opId = obj["id"]?.toString()?.trim('"') ?: return

                // Removing the entry keeps a server-completed operation from being re-sent after a
                // reconnect, and the JsonNull ends its collector's flow.
                if (type == "complete") {
                    synchronized(opLock) { operations.remove(opId) }
                    incoming.tryEmit(opId to JsonNull)
                    return
                }

                // data/error
                incoming.tryEmit(opId to obj)
            }

            // The end of a source that is no longer the current one, dropped by the watchdog or
            // stop(), leaves its successor and the state alone.
            override fun onClosed(source: EventSource) {
                synchronized(this@SseSubscriptionClient) { if (eventSource !== source) return; eventSource = null }
                _connectionState.value = ConnectionState.DISCONNECTED
            }

            override fun onFailure(source: EventSource, t: Throwable?, response: Response?) {
                // Neither callback reconnects by itself; connectLoop sees the cleared field and
                // starts the next round.
                synchronized(this@SseSubscriptionClient) { if (eventSource !== source) return; eventSource = null }
                _connectionState.value = ConnectionState.DISCONNECTED
            }
        }) }
    }

    /**
     * Any previous watchdog is cancelled so only one checks the current stream.
     */
    private fun startWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            while (!stopped) {
                // Checking every half timeout means, with the default 30000 ms, checks every 15000
                // ms, so a silent stream is dropped once more than 30 s and at most 45 s have
                // passed since its last event.
                delay(heartbeatTimeoutMs / 2)
                val now = System.currentTimeMillis()
                if (now - lastEventAt.get() > heartbeatTimeoutMs) {
                    eventSource?.cancel()
                    // Clearing the field ends connectLoop's wait and makes the cancelled source's
                    // own callbacks return early, since it is no longer current.
                    eventSource = null
                    _connectionState.value = ConnectionState.DISCONNECTED
                    break
                }
            }
        }
    }

    /**
     * The operation id goes in extensions.operationId so that server events can be routed back by
     * their id field. Without a token nothing is sent.
     */
    private fun sendSubscribe(opId: String, req: SubscriptionRequest) {
        val token = this.token ?: return
        val body = buildJsonObject {
            put("query", req.query)
            req.variables?.let { put("variables", it) }
            req.operationName?.let { put("operationName", it) }
            putJsonObject("extensions") {
                put("operationId", opId)
            }
        }

        val request = Request.Builder()
            .url(endpoint)
            .addHeader("Content-Type", "application/json")
            .addHeader("x-api-key", apiKey)
            .addHeader("X-GraphQL-Event-Stream-Token", token)
            .post(body.toString().toRequestBody(mediaType))
            .build()

        // The response is closed unread and any error is ignored; a failed subscribe is only
        // retried on the next open.
        runCatching { httpClient.newCall(request).execute().close() }
    }

    /**
     * Ends an operation on the server by passing its id as the operationId query parameter of a
     * DELETE.
     */
    private fun sendComplete(opId: String) {
        val token = this.token ?: return
        val url = endpoint.toHttpUrl()
            .newBuilder()
            .addQueryParameter("operationId", opId)
            .build()
        val request = Request.Builder()
            .url(url)
            .addHeader("x-api-key", apiKey)
            .addHeader("X-GraphQL-Event-Stream-Token", token)
            .delete()
            .build()
        // Errors are ignored here as well, so a failed DELETE leaves no trace on the client side.
        runCatching { httpClient.newCall(request).execute().close() }
    }
}
