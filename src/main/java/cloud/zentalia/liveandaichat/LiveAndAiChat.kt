package cloud.zentalia.liveandaichat

import android.content.Context
import android.content.Intent
import android.util.Log
import cloud.zentalia.liveandaichat.model.Assignment
import cloud.zentalia.liveandaichat.model.ChatMessage
import cloud.zentalia.liveandaichat.model.Conversation
import cloud.zentalia.liveandaichat.model.LiveChatBootstrap
import cloud.zentalia.liveandaichat.model.MessageAttachment
import cloud.zentalia.liveandaichat.model.MessageStatus
import cloud.zentalia.liveandaichat.model.MessageType
import cloud.zentalia.liveandaichat.model.OrgChatConfig
import cloud.zentalia.liveandaichat.model.ReconnectPolicy
import cloud.zentalia.liveandaichat.model.TransportMode
import cloud.zentalia.liveandaichat.operations.Operations
import cloud.zentalia.liveandaichat.session.SessionManager
import cloud.zentalia.liveandaichat.store.ChatStore
import cloud.zentalia.liveandaichat.transport.GqlClient
import cloud.zentalia.liveandaichat.transport.NetworkMonitor
import cloud.zentalia.liveandaichat.transport.SseSubscriptionClient
import cloud.zentalia.liveandaichat.transport.SubscriptionClient
import cloud.zentalia.liveandaichat.transport.WsSubscriptionClient
import cloud.zentalia.liveandaichat.transport.buildVariables
import cloud.zentalia.liveandaichat.ui.ChatActivity
import cloud.zentalia.liveandaichat.upload.AttachmentQueue
import cloud.zentalia.liveandaichat.upload.AttachmentStatus
import cloud.zentalia.liveandaichat.upload.FileUploader
import cloud.zentalia.liveandaichat.upload.QueuedAttachment
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Main entry point to the LiveAndAiChat SDK.
 *
 * | Call                 | What it does                                                              |
 * |----------------------|---------------------------------------------------------------------------|
 * | `initialize()`       | Starts init (org config, session, transport) without opening the chat UI. |
 * | `openChat()`         | Starts or joins init and opens the chat UI.                               |
 * | `sendMessage(text)`  | Adds the message optimistically and dispatches it in the background.      |
 * | `closeChat()`        | Hides the chat UI; session stays alive.                                   |
 * | `destroy()`          | Tears down everything.                                                    |
 *
 * Observable state is exposed as `StateFlow`s. Callback hooks (register via `addListener`):
 * `onMessageReceived`, `onTyping`, `onConnectionChange`, `onError`.
 */
class LiveAndAiChat private constructor(
    private val appContext: Context,
    private val config: LiveAndAiChatConfig,
    initialUser: ChatUser?,
) {

    /**
     * Builder for [LiveAndAiChat]. `user` is optional — without it, `setUser(...)` must be
     * called before a fresh conversation can be started.
     */
    class Builder(private val context: Context) {
        private var config: LiveAndAiChatConfig? = null
        private var user: ChatUser? = null

        fun config(config: LiveAndAiChatConfig): Builder = apply { this.config = config }
        fun user(user: ChatUser): Builder = apply { this.user = user }
        fun build(): LiveAndAiChat {
            val cfg = checkNotNull(config) { "config(...) is required" }
            // The application context is kept, so building from an Activity does not hold that
            // Activity.
            return LiveAndAiChat(context.applicationContext, cfg, user)
        }
    }

    /** Optional listener surface so host apps can react to events without touching StateFlows. */
    interface Listener {
        fun onMessageReceived(message: ChatMessage) {}
        fun onMessageSent(message: ChatMessage) {}
        fun onTyping(isTyping: Boolean) {}
        fun onConnectionChange(state: ConnectionState) {}
        fun onUnreadCountChange(count: Int) {}
        fun onError(error: LiveAndAiChatError) {}
    }

    private val listeners = mutableSetOf<Listener>()
    fun addListener(listener: Listener) {
        synchronized(listeners) { listeners.add(listener) }
    }
    fun removeListener(listener: Listener) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    /**
     * The listener set is copied under the lock and iterated outside it. A callback can then add
     * or remove listeners without a ConcurrentModificationException, and other threads are not
     * blocked while callbacks run.
     */
    internal fun emitMessage(m: ChatMessage) = synchronized(listeners) { listeners.toList() }.forEach { it.onMessageReceived(m) }
    internal fun emitTyping(t: Boolean) = synchronized(listeners) { listeners.toList() }.forEach { it.onTyping(t) }
    private fun emitConnection(s: ConnectionState) = synchronized(listeners) { listeners.toList() }.forEach { it.onConnectionChange(s) }
    private fun emitError(e: LiveAndAiChatError) = synchronized(listeners) { listeners.toList() }.forEach { it.onError(e) }
    private fun emitSent(m: ChatMessage) = synchronized(listeners) { listeners.toList() }.forEach { it.onMessageSent(m) }
    private fun emitUnread(c: Int) = synchronized(listeners) { listeners.toList() }.forEach { it.onUnreadCountChange(c) }

    internal val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * A read timeout of 0 disables it, so idle long-lived streams are not cut off. pingInterval
     * applies to OkHttp's WebSocket and HTTP/2 connections.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS) // SSE + snapshot streaming
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    private val gql = GqlClient(config.gqlEndpoint, config.effectiveApiKey, httpClient, json)
    internal val sessionManager = SessionManager(appContext)
    internal val store = ChatStore()
    private val attachmentQueue = AttachmentQueue()
    private val fileUploader = FileUploader(gql, httpClient)

    /**
     * Observes connectivity so the UI gets an immediate OFFLINE signal before the transport's
     * own heartbeat timeout fires.
     */
    private val networkMonitor = NetworkMonitor(appContext)

    // Coroutine scope for SDK work. SupervisorJob + Default; cancelled in destroy().
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Each change of the unread count reaches the listeners, on the thread that made it.
    init {
        store.unreadCount.drop(1).onEach { emitUnread(it) }.launchIn(scope + Dispatchers.Unconfined)
    }

    @Volatile private var subscriptionClient: SubscriptionClient? = null
    /** The connectivity collector, started by the first ensureInit() only. */
    @Volatile private var networkWatch: Job? = null
    /** The reconnect watcher of the conversation that the last init made ready. */
    @Volatile private var gapFillWatch: Job? = null
    @Volatile internal var subscriptionsJob: Job? = null
    /** Resolved user — set via `setUser` or passed to `Builder.user`. */
    @Volatile private var user: ChatUser? = initialUser
    @Volatile private var destroyed = false
    /** Flipped to true once `openChat()` has been called. Reset in `closeChat` / `destroy`. */
    @Volatile private var opened = false
    @Volatile private var bootstrap: LiveChatBootstrap? = null
    @Volatile private var lastConnectionState: ConnectionState = ConnectionState.IDLE

    /** In-flight init job. Dedupes concurrent openChat() / initialize() calls. */
    @Volatile internal var initJob: Deferred<InitOutcome>? = null

    internal sealed class InitOutcome {
        data class Ready(val conversationId: String) : InitOutcome()
        object Unavailable : InitOutcome()
        data class Failed(val error: ChatSdkError) : InitOutcome()
    }

    // ─── Public observable state ──────────────────────────────────────

    internal val _orgConfig = MutableStateFlow<OrgChatConfig?>(null)
    val orgConfig: StateFlow<OrgChatConfig?> = _orgConfig.asStateFlow()

    private val _connectionState = MutableStateFlow(ConnectionState.IDLE)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    internal val _lifecycle = MutableStateFlow(ChatSdkLifecycle.NOT_STARTED)
    val lifecycle: StateFlow<ChatSdkLifecycle> = _lifecycle.asStateFlow()

    private val _state = MutableStateFlow(ChatSdkState.INITIAL)
    val state: StateFlow<ChatSdkState> = _state.asStateFlow()

    /** Conversations with a gap-fill fetch currently running. */
    private val gapFillInFlight = mutableSetOf<String>()
    /** Pending (debounced) gap-fill job per conversation. */
    private val gapFillJobs = mutableMapOf<String, Job>()

    /**
     * MutableStateFlow.update retries on contention, so transform may run more than once and must
     * not have side effects.
     */
    private fun updateState(transform: (ChatSdkState) -> ChatSdkState) {
        _state.update(transform)
    }

    val attachments: StateFlow<List<QueuedAttachment>> get() = attachmentQueue.items
    val flowState: StateFlow<FlowState> get() = store.flowState
    val agentsOnline: StateFlow<Boolean> get() = store.agentsOnline

    val messages: StateFlow<List<ChatMessage>> get() = store.messages
    val conversation: StateFlow<Conversation?> get() = store.conversation
    val assignment: StateFlow<Assignment?> get() = store.assignment
    val agentTyping: StateFlow<Boolean> get() = store.agentTyping
    val unreadCount: StateFlow<Int> get() = store.unreadCount
    val widgetOpen: StateFlow<Boolean> get() = store.widgetOpen

    // ─── Public API ───────────────────────────────────────────────────

    /**
     * Override the chat user for this session (typically called after a host-app login change)
     * and persist their identity.
     */
    fun setUser(user: ChatUser) {
        check(!destroyed) { "SDK has been destroyed" }
        this.user = user
        sessionManager.customerName = user.customerName
        sessionManager.customerEmail = user.customerEmail
        sessionManager.customerId = user.customerId
    }

    /**
     * Prepare the session without opening the chat UI, and start the transport so subsequent
     * messages can land. Repeated calls join the same init.
     *
     * Most callers don't need this; `openChat()` already covers it. Useful if you want to
     * warm the session on app start so the user sees the chat instantly.
     */
    fun initialize() {
        check(!destroyed) { "SDK has been destroyed" }
        register(this)
        ensureInit()
    }

    /**
     * Open the chat UI. Returns immediately — init runs in the background and updates
     * `ChatSdkState` so the UI can render its connecting / initializing / ready sub-state.
     *
     * A second `openChat()` while already open re-opens the widget and brings the chat
     * activity forward.
     */
    fun openChat() {
        check(!destroyed) { "SDK has been destroyed" }
        // A repeat call only re-shows the widget and activity. It does not re-register this
        // instance or touch ChatSdkState.
        if (opened) {
            store.openWidget()
            launchChatActivity()
            return
        }
        register(this)
        opened = true
        store.openWidget()
        updateState { it.copy(isOpen = true) }

        // In READY, UNAVAILABLE or FAILED no new init is started, so a FAILED instance only shows
        // its stored error.
        when (_lifecycle.value) {
            ChatSdkLifecycle.READY,
            ChatSdkLifecycle.UNAVAILABLE,
            ChatSdkLifecycle.FAILED -> launchChatActivity()
            ChatSdkLifecycle.INITIALIZING,
            ChatSdkLifecycle.NOT_STARTED -> {
                // Kick or join the in-flight init, then launch the activity immediately.
                updateState { it.copy(isLoading = true, isConnecting = true) }
                ensureInit()
                launchChatActivity()
            }
        }
    }

    /**
     * Internal idempotent init trigger. Dedupes concurrent callers onto a single in-flight
     * coroutine. Called by `initialize()`, `openChat()` and the closed-conversation recovery.
     *
     * A failed init releases its slot, so the next call (the retry button, say) starts a new
     * one.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun ensureInit(): Deferred<InitOutcome> {
        // The unlocked read is the fast path once a job exists. The second read inside
        // synchronized stops two racing callers from each starting a runInit.
        initJob?.let { return it }
        return synchronized(this) {
            initJob?.let { return@synchronized it }
            val scheduledAt = System.currentTimeMillis()
            Log.d(TAG, "ensureInit · queueing runInit on Dispatchers.IO")
            // Surface OFFLINE as soon as the device loses connectivity, without waiting for
            // the transport's heartbeat timeout.
            networkMonitor.start()
            if (networkWatch == null) networkWatch = networkMonitor.online.onEach { online ->
                if (!online) {
                    _connectionState.value = ConnectionState.OFFLINE
                }
            }.launchIn(scope)
            // Move lifecycle + UI state into INITIALIZING synchronously so the first render
            // after openChat() lands on the spinner, not the empty state.
            _lifecycle.value = ChatSdkLifecycle.INITIALIZING
            // Clearing error here hides any message left by an earlier failed attempt while the
            // new one runs.
            updateState { it.copy(isLoading = true, isInitializing = true, error = null) }
            // Init is network-bound, so it runs on Dispatchers.IO.
            val job = scope.async(Dispatchers.IO) {
                Log.d(TAG, "runInit · dispatched after ${System.currentTimeMillis() - scheduledAt}ms")
                runInit()
            }
            initJob = job
            // t is non-null only when the deferred itself completes exceptionally, for example
            // when it is cancelled. runInit catches every Throwable and returns Failed or
            // Unavailable normally. Failed releases the slot too, so a retry starts over;
            // Unavailable keeps it, and later ensureInit() calls then get the same finished
            // result. The identity check stops an older job from clearing a
            // newer one installed after recoverFromClosedAndResend reset initJob.
            job.invokeOnCompletion { t ->
                // Release the slot on failure so user can retry. Keep it alive on success.
                if ((t != null || job.getCompleted() is InitOutcome.Failed) && initJob === job) initJob = null
            }
            job
        }
    }

    /**
     * The real work. Suspends until every step has either completed or failed.
     *   1. Fetch org chat config (waits).
     *   2. Gate on `!chatInterface.enabled || (!aiChatbot.enabled && !liveChatModule.enabled)`.
     *   3. Ensure session (waits on INIT_CHAT) while connecting the transport.
     *   4. Subscribe all channels and watch for reconnects in the background.
     *   5. Flip `_lifecycle = READY`.
     */
    internal suspend fun runInit(): InitOutcome {
        val initStartedAt = System.currentTimeMillis()
        // Only the first 12 characters of the key are logged.
        Log.i(TAG, "init start · base=${config.baseUrl} keyId=${config.effectiveApiKey.take(12)}…")
        try {
            // Kick off bootstrap in the background; it refines transport selection and is not awaited.
            Log.d(TAG, "init · firing bootstrap in background")
            scope.launch { fetchBootstrap() }

            // Critical path — org config. This is what decides ENABLED vs UNAVAILABLE, so
            // the user should always see either chat OR "service unavailable" quickly.
            Log.d(TAG, "init step 1/4 · fetchOrgConfig")
            val cfg = fetchOrgConfig()
            val cfgMs = System.currentTimeMillis() - initStartedAt
            Log.d(TAG, "init step 1/4 · done in ${cfgMs}ms")
            if (cfg == null) {
                Log.w(TAG, "init bailing · CHAT_CONFIG_UNAVAILABLE (no payload)")
                val err = ChatSdkError(
                    code = ChatSdkError.CHAT_CONFIG_UNAVAILABLE,
                    message = "Chat service is currently unavailable. Please contact support or try again later.",
                    rawError = "No active chat configuration was returned for the supplied API key.",
                )
                _lifecycle.value = ChatSdkLifecycle.UNAVAILABLE
                updateState {
                    it.copy(
                        isLoading = false,
                        isInitializing = false,
                        isConnecting = false,
                        isReady = false,
                        isUnavailable = true,
                        error = err,
                    )
                }
                return InitOutcome.Unavailable
            }

            val ci = cfg.chatInterface.enabled
            val ai = cfg.aiChatbot.enabled
            val live = cfg.liveChatModule.enabled
            Log.d(TAG, "init · flags interface=$ci ai=$ai live=$live")
            // Chat is offered only when the interface is enabled and at least one of AI or live is
            // enabled. For example, interface on with AI and live both off gives CHAT_DISABLED.
            if (!ci || (!ai && !live)) {
                Log.w(TAG, "init bailing · CHAT_DISABLED")
                val err = ChatSdkError(
                    code = ChatSdkError.CHAT_DISABLED,
                    message = "Chat service is currently unavailable. Please contact support or try again later.",
                    rawError = "Chat interface is disabled or no live/AI module is enabled.",
                )
                _lifecycle.value = ChatSdkLifecycle.UNAVAILABLE
                updateState {
                    it.copy(
                        isLoading = false,
                        isInitializing = false,
                        isConnecting = false,
                        isReady = false,
                        isUnavailable = true,
                        error = err,
                    )
                }
                return InitOutcome.Unavailable
            }

            // Run ensureSession() and connectTransport() in parallel. They're independent —
            // session establishment hits the GraphQL init endpoint, the transport opens the
            // subscription stream.
            Log.d(TAG, "init step 2+3/4 · ensureSession || connectTransport (parallel)")
            val sessionStart = System.currentTimeMillis()
            // connectTransport() is not suspending, so it runs on this coroutine while
            // ensureSession() proceeds in the async child. If ensureSession throws, coroutineScope
            // rethrows and runInit's catch turns it into FAILED, but the transport stays started.
            // The assignment id in the pair is not used here.
            val (conversationId, _) = coroutineScope {
                val session = async { ensureSession() }
                connectTransport()
                session.await()
            }
            Log.i(TAG, "init step 2+3/4 · convId=$conversationId in ${System.currentTimeMillis() - sessionStart}ms")

            // Subscribe BEFORE flipping to READY so we don't miss events fired right after readiness.
            Log.d(TAG, "init step 4/4 · subscribeAll($conversationId)")
            // subscribeAll needs subscriptionClient, which connectTransport sets synchronously
            // above. The stream may still be connecting, though.
            subscribeAll(conversationId)

            // Watch for reconnects so events missed while the socket was down get replayed. The
            // watcher of an earlier conversation stops, so it replays nothing into this one.
            gapFillWatch?.cancel()
            gapFillWatch = scope.launch { observeReconnectsForGapFill(conversationId) }

            val total = System.currentTimeMillis() - initStartedAt
            Log.i(TAG, "init done · READY in ${total}ms")
            _lifecycle.value = ChatSdkLifecycle.READY
            updateState {
                it.copy(
                    isLoading = false,
                    isInitializing = false,
                    isConnecting = false,
                    isReady = true,
                    isUnavailable = false,
                    error = null,
                )
            }
            return InitOutcome.Ready(conversationId)
        } catch (e: LiveAndAiChatError) {
            Log.e(TAG, "init failed · LiveAndAiChatError type=${e.type} code=${e.code} msg=${e.message}", e.cause)
            emitError(e)
            val sdkError = e.toSdkError()
            return failInit(sdkError, suppressEmit = true)
        } catch (e: CancellationException) {
            // destroy() cancelled this init; it has already reset the state, which stays as it is.
            throw e
        } catch (t: Throwable) {
            Log.e(TAG, "init failed · ${t::class.java.simpleName}: ${t.message}", t)
            val sys = LiveAndAiChatError(
                type = ErrorType.SYSTEM,
                message = t.message ?: "Failed to initialize chat",
                recoverable = true,
                cause = t,
            )
            emitError(sys)
            return failInit(ChatSdkError(
                code = ChatSdkError.CHAT_INITIALIZATION_FAILED,
                message = "We could not start chat at the moment. Please try again later.",
                rawError = t.message,
                cause = t,
            ), suppressEmit = true)
        }
    }

    private fun failInit(err: ChatSdkError, suppressEmit: Boolean = false): InitOutcome {
        _lifecycle.value = ChatSdkLifecycle.FAILED
        updateState {
            it.copy(
                isLoading = false,
                isInitializing = false,
                isConnecting = false,
                isReady = false,
                isUnavailable = false,
                error = err,
            )
        }
        // Propagate to host-app callback unless the caller already emitted the error.
        if (!suppressEmit) {
            emitError(LiveAndAiChatError(
                type = ErrorType.SYSTEM,
                message = err.message,
                recoverable = true,
                code = err.code,
                cause = err.cause,
            ))
        }
        return InitOutcome.Failed(err)
    }

    private fun LiveAndAiChatError.toSdkError(): ChatSdkError = when (type) {
        ErrorType.AUTH -> ChatSdkError(
            code = ChatSdkError.INVALID_PUBLIC_KEY,
            message = "Chat service is currently unavailable. Please contact support or try again later.",
            rawError = message,
            cause = this,
        )
        ErrorType.UNAVAILABLE -> ChatSdkError(
            code = ChatSdkError.CHAT_CONFIG_UNAVAILABLE,
            message = "Chat service is currently unavailable. Please contact support or try again later.",
            rawError = message,
            cause = this,
        )
        ErrorType.NETWORK -> ChatSdkError(
            code = ChatSdkError.NETWORK_ERROR,
            message = "We could not start chat at the moment. Please try again later.",
            rawError = message,
            cause = this,
        )
        ErrorType.VALIDATION -> ChatSdkError(
            code = ChatSdkError.INVALID_RESPONSE,
            message = "We could not start chat at the moment. Please try again later.",
            rawError = message,
            cause = this,
        )
        ErrorType.SYSTEM -> ChatSdkError(
            code = ChatSdkError.CHAT_INITIALIZATION_FAILED,
            message = "We could not start chat at the moment. Please try again later.",
            rawError = message,
            cause = this,
        )
    }

    private fun launchChatActivity() {
        val intent = Intent(appContext, ChatActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // A failure to start the activity is swallowed, and state still says the chat is open.
        runCatching { appContext.startActivity(intent) }
    }

    /** Fallback-safe bootstrap read. Store whatever the server returned; absence leaves `bootstrap` unchanged. */
    private suspend fun fetchBootstrap() {
        runCatching {
            // A wrong response type or a decode error is only logged, and transport selection
            // falls back to config or the defaults.
            val data = gql.execute(Operations.GET_LIVE_CHAT_BOOTSTRAP) as JsonObject
            val el = data["getLiveChatBootstrap"] ?: return@runCatching
            bootstrap = json.decodeFromJsonElement(LiveChatBootstrap.serializer(), el)
        }.onFailure {
            Log.w(TAG, "fetchBootstrap failed (continuing with defaults): ${it.message}")
        }
    }

    /**
     * Hide the chat UI. Session and subscriptions stay alive.
     *
     * Calling `closeChat()` is safe even if `openChat()` was never called. To release all
     * resources use `destroy()`.
     */
    fun closeChat() {
        store.closeWidget()
        opened = false
        updateState { it.copy(isOpen = false) }
    }

    /** Background-download + cache an image URL so it renders instantly when the chat UI opens. */
    private fun precacheImage(url: String?) {
        if (url.isNullOrBlank()) return
        scope.launch(Dispatchers.IO) {
            runCatching {
                val request = ImageRequest.Builder(appContext).data(url).memoryCacheKey(url).diskCacheKey(url)
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .networkCachePolicy(CachePolicy.ENABLED)
                    .build()
                Coil.imageLoader(appContext).execute(request)
            }.onFailure { Log.w(TAG, "precacheImage($url) failed: ${it.message}") }
        }
    }

    private suspend fun fetchOrgConfig(): OrgChatConfig? {
        // A response that is not an object throws ClassCastException here. That is not caught
        // locally and ends as CHAT_INITIALIZATION_FAILED in runInit.
        val data = gql.execute(Operations.GET_CS_CONFIG) as JsonObject
        val el = data["getCsConfig"]
        if (el == null) {
            Log.w(TAG, "fetchOrgConfig · no getCsConfig in response")
            return null
        }
        // A missing field and an explicit null both return null, which runInit maps to
        // UNAVAILABLE.
        if (el is JsonNull) {
            Log.w(TAG, "fetchOrgConfig · getCsConfig is null")
            return null
        }
        val cfg = json.decodeFromJsonElement(OrgChatConfig.serializer(), el)
        _orgConfig.value = cfg
        // Pre-fetch the logo and the enabled background image into Coil's cache.
        // Fire-and-forget — failures just log.
        precacheImage(cfg.branding.logoUrl)
        cfg.appearance?.backgroundImage?.let { bg ->
            if (bg.enabled) precacheImage(bg.url)
        }
        // Availability fetch piggybacks here so whatever calls fetchOrgConfig also gets the
        // correct "agents online?" state. Failures are ignored.
        runCatching {
            val avData = gql.execute(Operations.GET_ORG_AVAILABILITY) as JsonObject
            val av = avData["getCsOrgAvailability"] as? JsonObject
            if (av != null) {
                val anyOnline = (av["anyOnline"] as? JsonPrimitive)?.boolean ?: false
                val agentsOnline = (av["agentsOnline"] as? JsonPrimitive)?.intOrNull ?: 0
                store.setAgentsOnline(anyOnline, agentsOnline)
            }
        }
        return cfg
    }

    /**
     * Send a message in the active conversation. The message is merged optimistically and
     * dispatched in the background; without an active conversation an error is emitted.
     */
    fun sendMessage(content: String) {
        check(!destroyed) { "SDK has been destroyed" }
        val convId = sessionManager.conversationId
        if (convId == null) {
            emitError(LiveAndAiChatError(
                type = ErrorType.VALIDATION,
                message = "No active conversation",
                recoverable = true,
            ))
            return
        }
        // Ids come in pairs. For example, clientId "c_3f2a…" gives the optimistic id
        // "temp_c_3f2a…". retryMessage and the closed-conversation resend reuse the same clientId.
        val clientId = "c_" + UUID.randomUUID().toString()
        // The attachments taken here go with this message, and retries and resends carry the same
        // list.
        val attachments = attachmentQueue.drainUploaded()
        val optimistic = ChatMessage(
            id = "temp_$clientId",
            clientId = clientId,
            conversationId = convId,
            content = content,
            type = MessageType.CUSTOMER,
            status = MessageStatus.SENT, // optimistic — flip to FAILED on error
            attachments = attachments,
        )
        store.mergeMessage(optimistic)
        sendMutation(convId, content, clientId, optimistic.id, attachments)
    }

    /** Retry a failed outbound message. Reuses the existing `clientId`. */
    fun retryMessage(messageId: String) {
        check(!destroyed) { "SDK has been destroyed" }
        val msg = store.messages.value.firstOrNull { it.id == messageId } ?: return
        if (msg.type != MessageType.CUSTOMER) return
        if (msg.status != MessageStatus.FAILED) return
        val convId = msg.conversationId
        // An older message without a clientId gets a fresh one, so the server cannot match it to
        // the first attempt.
        val clientId = msg.clientId ?: ("c_" + UUID.randomUUID().toString())
        // The message goes back to SENT before the resend, so a second retry is refused until this
        // one fails again.
        store.updateMessage(messageId) { it.copy(status = MessageStatus.SENT) }
        sendMutation(convId, msg.content, clientId, messageId, msg.attachments)
    }

    private fun sendMutation(
        convId: String,
        content: String,
        clientId: String,
        optimisticId: String,
        attachments: List<MessageAttachment>,
        resendOnClosed: Boolean = true,
    ) {
        scope.launch {
            val args = buildVariables {
                put("conversationId", convId)
                put("content", content)
                put("clientId", clientId)
                if (attachments.isNotEmpty()) put("attachments", JsonArray(attachments.map { a ->
                    buildJsonObject {
                        put("name", a.name)
                        put("type", a.type)
                        put("size", a.size)
                        a.url?.let { put("url", it) }
                    }
                }))
            }
            try {
                val data = gql.execute(Operations.SEND_MESSAGE, args) as JsonObject
                // If the response has no sendCsCustomerMessage.customerMessage, the optimistic
                // message keeps its temp_ id and SENT status.
                val msgEl = (data["sendCsCustomerMessage"] as? JsonObject)?.get("customerMessage") ?: return@launch
                val persisted = json.decodeFromJsonElement(ChatMessage.serializer(), msgEl)
                // The optimistic entry uses a temp_ id and the persisted one uses the server id.
                // Merging alone would leave both in the list, so the temp entry is removed first.
                store.removeMessage(optimisticId)
                store.mergeMessage(persisted)
                emitSent(persisted)
            } catch (e: LiveAndAiChatError) {
                // If the conversation was closed server-side, wipe the session, re-init, and
                // retry once with the fresh id; a resend that fails so too is marked FAILED.
                val isClosedConv = (e.code?.contains("CONVERSATION_CLOSED") == true) ||
                    (e.code?.contains("CONVERSATION_NOT_FOUND") == true) ||
                    (e.message?.contains("CONVERSATION_", ignoreCase = true) == true)
                if (isClosedConv && resendOnClosed) {
                    Log.w(TAG, "send · conv $convId closed; wiping session and re-initializing")
                    recoverFromClosedAndResend(convId, content, clientId, optimisticId, attachments)
                    return@launch
                }
                store.updateMessage(optimisticId) { it.copy(status = MessageStatus.FAILED) }
                emitError(e)
            } catch (t: Throwable) {
                store.updateMessage(optimisticId) { it.copy(status = MessageStatus.FAILED) }
                emitError(LiveAndAiChatError(
                    type = ErrorType.SYSTEM,
                    message = "Failed to send message",
                    recoverable = true,
                    cause = t,
                ))
            }
        }
    }

    private suspend fun recoverFromClosedAndResend(
        closedConvId: String,
        content: String,
        clientId: String,
        optimisticId: String,
        attachments: List<MessageAttachment>,
    ) {
        // The optimistic message is removed before re-init. If re-init does not reach READY, the
        // message is not restored and no error is emitted for it.
        store.removeMessage(optimisticId)
        // Only the first recovery of a closed conversation wipes the session; a send that failed
        // with it at about the same time, or after the session moved on, joins that init.
        synchronized(this) {
            if (sessionManager.conversationId == closedConvId) {
                sessionManager.conversationId = null
                sessionManager.assignmentId = null
                // Clearing initJob first makes ensureInit() start a fresh runInit instead of handing
                // back the old READY outcome. With conversationId cleared, ensureSession goes
                // straight to INIT_CHAT.
                initJob = null
                _lifecycle.value = ChatSdkLifecycle.NOT_STARTED
            }
        }
        // This suspends until the fresh init finishes.
        val outcome = ensureInit().await()
        if (outcome !is InitOutcome.Ready) {
            Log.w(TAG, "send-recover · re-init did not reach READY (outcome=$outcome); aborting resend")
            return
        }
        val freshConvId = outcome.conversationId
        // New optimistic message in the fresh conversation, same clientId.
        val fresh = ChatMessage(
            id = "temp_$clientId",
            clientId = clientId,
            conversationId = freshConvId,
            content = content,
            type = MessageType.CUSTOMER,
            status = MessageStatus.SENT,
            attachments = attachments,
        )
        store.mergeMessage(fresh)
        sendMutation(freshConvId, content, clientId, fresh.id, attachments, resendOnClosed = false)
    }

    /** Customer accepted a "connect to human" CTA — request a handoff. */
    fun connectToAgent(reason: String = "Customer accepted agent connect CTA") {
        requestHandoff(reason)
    }

    /** Explicit handoff. Runs only if there's an active conversation. */
    fun requestHandoff(reason: String? = null) {
        check(!destroyed) { "SDK has been destroyed" }
        val convId = sessionManager.conversationId ?: return
        scope.launch {
            try {
                val data = gql.execute(Operations.REQUEST_HANDOFF, buildVariables {
                    put("conversationId", convId)
                    if (!reason.isNullOrBlank()) put("reason", reason)
                }) as JsonObject
                val result = data["requestCsHandoff"] as? JsonObject ?: return@launch
                // An explicit null assignment is treated like an absent one. A decode failure is
                // ignored, and so is any non-SDK exception in this job.
                val assignmentEl = result["assignment"]?.takeIf { it !is JsonNull }
                if (assignmentEl != null) {
                    runCatching { json.decodeFromJsonElement(Assignment.serializer(), assignmentEl) }
                        .onSuccess { a ->
                            store.setAssignment(a)
                            sessionManager.assignmentId = a.id
                        }
                }
            } catch (e: LiveAndAiChatError) {
                emitError(e)
            }
        }
    }

    // ─── Attachments ───────────────────────────────────────────────

    /**
     * Queue a file for upload. Returns the queue item id so hosts can track progress /
     * remove via [removeAttachment]. The upload runs in the background; UI should observe
     * the [attachments] stateflow if they need status. When the API returns a URL, the
     * item flips to `UPLOADED` and will be included on the next `sendMessage(...)`.
     */
    fun attachFile(
        bytes: ByteArray,
        name: String,
        mimeType: String,
        previewUri: String? = null,
    ): String {
        check(!destroyed) { "SDK has been destroyed" }
        val item = QueuedAttachment(
            name = name,
            mimeType = mimeType,
            size = bytes.size.toLong(),
            previewUri = previewUri,
        )
        attachmentQueue.add(item)
        scope.launch {
            attachmentQueue.update(item.id) { it.copy(status = AttachmentStatus.UPLOADING) }
            try {
                val url = fileUploader.upload(bytes, name, mimeType) { p ->
                    attachmentQueue.update(item.id) { it.copy(progress = p) }
                }
                attachmentQueue.update(item.id) {
                    it.copy(status = AttachmentStatus.UPLOADED, progress = 1f, publicUrl = url)
                }
            } catch (e: LiveAndAiChatError) {
                attachmentQueue.update(item.id) {
                    it.copy(status = AttachmentStatus.FAILED, progress = 0f, error = e.message)
                }
                emitError(e)
            } catch (t: Throwable) {
                attachmentQueue.update(item.id) {
                    it.copy(status = AttachmentStatus.FAILED, progress = 0f, error = t.message)
                }
            }
        }
        return item.id
    }

    fun removeAttachment(id: String) { attachmentQueue.remove(id) }
    fun clearAttachments() { attachmentQueue.clear() }

    /** Signal typing start. */
    fun sendTypingStart() {
        // Without an active conversation this does nothing, and send failures are swallowed.
        val convId = sessionManager.conversationId ?: return
        scope.launch {
            runCatching {
                gql.execute(Operations.SEND_TYPING_START, buildVariables {
                    put("conversationId", convId)
                    user?.customerName?.let { put("userName", it) }
                })
            }
        }
    }

    /** Signal typing stop. */
    fun sendTypingStop() {
        val convId = sessionManager.conversationId ?: return
        scope.launch {
            runCatching {
                gql.execute(Operations.SEND_TYPING_STOP, buildVariables {
                    put("conversationId", convId)
                })
            }
        }
    }

    /** Tear everything down. The instance cannot be reused after destroy — build a new one to start again. */
    fun destroy() {
        // destroy() is idempotent. Subscriptions are cancelled before the client they read from is
        // stopped, and the scope is cancelled last, after state has been reset.
        if (destroyed) return
        destroyed = true
        opened = false
        subscriptionsJob?.cancel()
        subscriptionClient?.stop()
        subscriptionClient = null
        attachmentQueue.clear()
        store.reset()
        networkMonitor.stop()
        initJob = null
        _lifecycle.value = ChatSdkLifecycle.NOT_STARTED
        _state.value = ChatSdkState.INITIAL
        // This unregisters only if this instance is still the registered one.
        unregister(this)
        scope.cancel()
    }

    // ─── Internal init ────────────────────────────────────────────────

    /**
     * Attach / rotate / resume. Decision tree:
     *
     * 1. If the current user's email/id differs from the persisted identity → clear.
     * 2. If a conversationId is persisted →
     *    - Hydrate the store with that conversation via `getCsConversationState` and return it.
     *    - On hydration failure (conversation purged server-side), clear session and continue.
     * 3. No persisted conversation → require `user`, call INIT_CHAT, validate, store, hydrate.
     */
    internal suspend fun ensureSession(): Pair<String, String?> {
        val u = user
        // 1. Reconcile resolved user against persisted identity.
        u?.let { current ->
            val persistedEmail = sessionManager.customerEmail
            val persistedId = sessionManager.customerId
            // Null and "" compare as equal. For example, a persisted email "a@b" against a user
            // whose email is null counts as changed. Clearing only happens when the user carries
            // an email or an id. A name-only user never wipes the session, but still overwrites
            // the persisted email and id with null below.
            val emailChanged = (current.customerEmail ?: "") != (persistedEmail ?: "")
            val idChanged = (current.customerId ?: "") != (persistedId ?: "")
            if ((current.customerEmail != null || current.customerId != null) && (emailChanged || idChanged)) {
                sessionManager.clear()
            }
            sessionManager.customerName = current.customerName
            sessionManager.customerEmail = current.customerEmail
            sessionManager.customerId = current.customerId
        }

        // 2. Try to resume an existing session.
        val persistedConvId = sessionManager.conversationId
        val persistedAssignmentId = sessionManager.assignmentId
        Log.d(TAG, "ensureSession · savedConv=$persistedConvId savedAssign=$persistedAssignmentId user=${u?.customerName}")
        if (persistedConvId != null) {
            // Any failure while resuming gives false and leads to a fresh INIT_CHAT: a network
            // error, a wrong shape, a null state or an undecodable conversation. A bad assignment
            // alone does not; it just becomes null.
            val resumed = runCatching {
                val data = gql.execute(Operations.GET_CONVERSATION_STATE, buildVariables {
                    put("conversationId", persistedConvId)
                }) as JsonObject
                val state = data["getCsConversationState"] as? JsonObject
                if (state == null) {
                    false
                } else {
                    val convEl = state["conversation"]?.takeIf { it !is JsonNull }
                    val conv = convEl?.let {
                        runCatching { json.decodeFromJsonElement(Conversation.serializer(), it) }.getOrNull()
                    }
                    if (conv == null) {
                        false
                    } else {
                        val asgEl = state["assignment"]?.takeIf { it !is JsonNull }
                        val asg = asgEl?.let {
                            runCatching { json.decodeFromJsonElement(Assignment.serializer(), it) }.getOrNull()
                        }
                        store.setConversation(conv, asg)
                        true
                    }
                }
            }.getOrDefault(false)

            if (resumed) {
                Log.i(TAG, "ensureSession · resumed $persistedConvId")
                // Load the message history for the resumed conversation.
                loadInitialHistory(persistedConvId)
                return persistedConvId to persistedAssignmentId
            }

            // Conversation could not be resumed — wipe the session and fall through to a
            // fresh INIT_CHAT.
            Log.w(TAG, "ensureSession · resume FAILED for $persistedConvId; wiping and starting fresh")
            sessionManager.conversationId = null
            sessionManager.assignmentId = null
        }

        // 3. Fresh init. User must have been set (by Builder.user() or setUser()).
        val resolved = u
            ?: throw LiveAndAiChatError(
                type = ErrorType.VALIDATION,
                message = "ChatUser is required before opening chat. " +
                    "Call .user(ChatUser(customerName = ...)) on the Builder or sdk.setUser(...) before openChat.",
                recoverable = false,
            )
        val data = gql.execute(Operations.INIT_CHAT, buildVariables {
            put("input", buildJsonObject {
                put("customerName", resolved.customerName)
                resolved.customerEmail?.let { put("customerEmail", it) }
                resolved.customerId?.let { put("customerId", it) }
                config.initialMessage?.let { put("initialMessage", it) }
            })
        }) as JsonObject
        val result = data["initCsAiChat"] as? JsonObject
            ?: throw LiveAndAiChatError(
                type = ErrorType.SYSTEM,
                message = "Init returned no payload",
                recoverable = false,
            )
        // For a JSON string, toString() includes the surrounding quotes, which trim removes. A
        // number also comes out as its digits. A blank or missing id is fatal to init.
        val convId = result["conversationId"]?.toString()?.trim('"')
            ?.takeIf { it.isNotBlank() }
            ?: throw LiveAndAiChatError(
                type = ErrorType.SYSTEM,
                message = "Init returned no conversationId",
                recoverable = false,
            )

        Log.i(TAG, "ensureSession · fresh conv=$convId")
        sessionManager.conversationId = convId

        val asg = result["assignment"]?.takeIf { it !is JsonNull }
            ?.let { runCatching { json.decodeFromJsonElement(Assignment.serializer(), it) }.getOrNull() }
        if (asg != null) sessionManager.assignmentId = asg.id

        // A missing or undecodable conversation still reaches setConversation as null, together
        // with whatever assignment was decoded.
        val conv = result["conversation"]?.let {
            runCatching { json.decodeFromJsonElement(Conversation.serializer(), it) }.getOrNull()
        }
        store.setConversation(conv, asg)
        // Entries that fail to decode are skipped one by one. A messages value that is not an
        // array is ignored as a whole.
        result["messages"]?.let { msgsEl ->
            runCatching {
                val arr = msgsEl.jsonArray.mapNotNull { el ->
                    runCatching { json.decodeFromJsonElement(ChatMessage.serializer(), el) }.getOrNull()
                }
                store.setInitialMessages(arr)
            }
        }
        return convId to asg?.id
    }

    /**
     * Connect the transport (WS or SSE). The mode comes from config, then bootstrap, and
     * defaults to SSE. Just starts the socket; it doesn't wait for it to open.
     */
    internal fun connectTransport() {
        // Only one transport ever exists per instance. A re-init after a closed conversation keeps
        // the existing stream, and subscribeAll re-points it at the new conversation id.
        if (subscriptionClient != null) return
        val mode = config.transport ?: bootstrap?.transport ?: TransportMode.SSE
        val reconnect = bootstrap?.reconnect ?: ReconnectPolicy()
        // The default heartbeat timeout is 30,000 ms, that is 30 s.
        val heartbeatTimeout = bootstrap?.heartbeatTimeoutMs ?: 30_000L
        val client: SubscriptionClient = when (mode) {
            TransportMode.WS -> WsSubscriptionClient(config.wsEndpoint, config.effectiveApiKey, httpClient, json, reconnect, heartbeatTimeout)
            TransportMode.SSE -> SseSubscriptionClient(config.sseEndpoint, config.effectiveApiKey, httpClient, json, reconnect, heartbeatTimeout)
        }
        Log.i(TAG, "connectTransport · mode=$mode endpoint=${if (mode == TransportMode.WS) config.wsEndpoint else config.sseEndpoint}")
        subscriptionClient = client

        // Mirror transport connection state to our public state + listener callback.
        client.connectionState.onEach { state ->
            Log.d(TAG, "transport connectionState=$state")
            _connectionState.value = state
            emitConnection(state)
            lastConnectionState = state
            // DISCONNECTED and OFFLINE count as connecting too. The spinner shows while init runs,
            // or while reconnecting with the chat open. isConnecting stays false once lifecycle is
            // UNAVAILABLE.
            val connecting = state == ConnectionState.CONNECTING ||
                state == ConnectionState.DISCONNECTED ||
                state == ConnectionState.OFFLINE
            updateState { s ->
                val initInFlight = s.isInitializing
                s.copy(
                    isLoading = initInFlight || (connecting && s.isOpen),
                    isConnecting = connecting && _lifecycle.value != ChatSdkLifecycle.UNAVAILABLE,
                )
            }
        }.launchIn(scope)

        client.start()
    }

    /**
     * Watches the connection state and replays missed events when the transport comes back
     * up after a drop. Never returns; runs until the next init's watcher or the scope cancels it.
     */
    internal suspend fun observeReconnectsForGapFill(conversationId: String) {
        // Starting at IDLE means the first CONNECTED after init never counts as a reconnect.
        // This collects the public connectionState, which the transport feeds and NetworkMonitor
        // also writes OFFLINE into. ReconnectCollector replays when CONNECTED follows any state
        // other than IDLE or CONNECTED. StateFlow is conflated, so a collector can also miss
        // brief intermediate values.
        connectionState.collect(ReconnectCollector(ConnectionState.IDLE, this, conversationId))
    }

    internal suspend fun replayMissedEvents(conversationId: String) {
        // The replay starts from the highest seq the store has seen, so events at or below it are
        // not fetched again.
        val since = store.highestSeq.value.toLong()
        runCatching {
            val data = gql.execute(Operations.GET_CS_EVENTS_SINCE, buildVariables {
                put("conversationId", conversationId)
                put("sinceSeq", since)
                put("limit", 500)
            }) as JsonObject
            val replay = data["getCsEventsSince"] as? JsonObject ?: return@runCatching
            // The flag matches both a JSON boolean true and the string "true". When complete, only
            // MESSAGE events are applied and other types are dropped. When incomplete, for example
            // more than 500 events since the last seq, the latest 200 messages are merged instead.
            val complete = replay["complete"]?.toString()?.trim('"') == "true"
            if (complete) {
                (replay["events"] as? JsonArray)?.forEach { ev ->
                    val obj = ev as? JsonObject ?: return@forEach
                    if (obj["type"]?.toString()?.trim('"') == "MESSAGE") {
                        val payload = obj["payload"] as? JsonObject ?: return@forEach
                        runCatching { json.decodeFromJsonElement(ChatMessage.serializer(), payload) }
                            .onSuccess { m -> store.mergeMessage(m) }
                    }
                }
            } else {
                // Gap too big — re-hydrate the latest page wholesale.
                reloadHistory(conversationId)
            }
        }
    }

    /** Fetch the latest page of messages and merge each into the store. */
    private suspend fun reloadHistory(conversationId: String) {
        runCatching {
            val msgData = gql.execute(Operations.GET_MESSAGES, buildVariables {
                put("conversationId", conversationId)
                put("limit", 200)
            }) as JsonObject
            val arr = msgData["getCsMessages"] as? JsonArray
            arr?.forEach { el ->
                runCatching { json.decodeFromJsonElement(ChatMessage.serializer(), el) }
                    .onSuccess { m -> store.mergeMessage(m) }
            }
        }
    }

    /** Fetch the latest page of messages and seed the store with them, if any. */
    private suspend fun loadInitialHistory(conversationId: String) {
        runCatching {
            val data = gql.execute(Operations.GET_MESSAGES, buildVariables {
                put("conversationId", conversationId)
                put("limit", 200)
            }) as JsonObject
            val arr = data["getCsMessages"] as? JsonArray
            if (arr != null) {
                val msgs = arr.mapNotNull { el ->
                    runCatching { json.decodeFromJsonElement(ChatMessage.serializer(), el) }.getOrNull()
                }
                // An empty page leaves any messages already in the store in place instead of
                // clearing them.
                if (msgs.isNotEmpty()) {
                    store.setInitialMessages(msgs)
                }
            }
        }
    }

    /**
     * Schedule a debounced gap-fill when the server reports more messages than the store
     * holds. A newer request for the same conversation replaces the pending one.
     */
    internal fun scheduleGapFillIfBehind(conversationId: String, remoteTotal: Int) {
        // Only message counts are compared. For example, remoteTotal 12 with 10 local messages
        // schedules a fetch, and a new call within 250 ms cancels and replaces the pending one.
        val localCount = store.messages.value.size
        if (remoteTotal <= localCount) return
        Log.d(TAG, "gap-fill scheduled local=$localCount remote=$remoteTotal conv=${conversationId.takeLast(8)}")
        gapFillJobs[conversationId]?.cancel()
        gapFillJobs[conversationId] = scope.launch {
            delay(250)
            runGapFill(conversationId)
        }
    }

    private suspend fun runGapFill(conversationId: String) {
        // This stops two gap-fills from overlapping for the same conversation. The finally block
        // frees the slot even if the fetch fails or the job is cancelled.
        if (gapFillInFlight.contains(conversationId)) return
        gapFillInFlight.add(conversationId)
        try {
            runCatching {
                val data = gql.execute(Operations.GET_MESSAGES, buildVariables {
                    put("conversationId", conversationId)
                    put("limit", 500)
                }) as JsonObject
                val arr = data["getCsMessages"] as? JsonArray
                if (arr != null) {
                    val msgs = arr.mapNotNull { el ->
                        runCatching { json.decodeFromJsonElement(ChatMessage.serializer(), el) }.getOrNull()
                    }
                    Log.d(TAG, "gap-fill merging ${msgs.size} into store (was ${store.messages.value.size})")
                    msgs.forEach { store.mergeMessage(it) }
                }
            }
        } finally {
            gapFillInFlight.remove(conversationId)
        }
    }

    private fun subscribeAll(conversationId: String) {
        // The previous subscriptions are cancelled first, so re-subscribing after a re-init does
        // not deliver events from both conversations.
        subscriptionsJob?.cancel()
        val c = subscriptionClient ?: return
        subscriptionsJob = scope.launch { SubscribeAllBlock(c, conversationId, this@LiveAndAiChat)(this) }
    }

    /**
     * Apply a fresh org-availability signal. The store always records it; for live (non-bootstrap)
     * events in an eligible flow, a SYSTEM notice is appended once per change of `anyOnline`.
     */
    internal fun applyOrgAvailability(conversationId: String, anyOnline: Boolean, agentsOnline: Int, fromBootstrap: Boolean) {
        store.setAgentsOnline(anyOnline, agentsOnline)
        // An availability state that already existed when we joined isn't announced.
        if (fromBootstrap) return

        val flowNow = store.flowState.value
        val eligibleFlow = flowNow == FlowState.BOT_CONVERSATION ||
            flowNow == FlowState.IDLE ||
            flowNow == FlowState.HANDOFF_PENDING ||
            flowNow == FlowState.ENDED
        if (!eligibleFlow) return
        // Returns false when a notice for this anyOnline value was already shown, so repeated
        // events do not stack notices.
        if (!store.consumeAvailabilityNoticeIfNew(anyOnline)) return

        val dialogue = if (anyOnline) {
            "Good news — a support agent is now available. You can continue here and we'll connect you."
        } else {
            "Our support agents have just stepped away. Leave a message and we will get back to you."
        }
        val now = OffsetDateTime.now().toString()
        val sysId = "sys_avail_${System.currentTimeMillis()}"
        val sysMsg = ChatMessage(
            id = sysId,
            clientId = sysId,
            conversationId = conversationId,
            content = dialogue,
            type = MessageType.SYSTEM,
            status = MessageStatus.SENT,
            sentAt = now,
        )
        store.mergeMessage(sysMsg)
    }

    companion object {
        const val VERSION: String = "0.1.1"
        private const val TAG = "LiveAndAiChat"

        @Volatile
        private var currentInstance: LiveAndAiChat? = null

        /** Registry used by the SDK Activity to reach back to the live instance. */
        @JvmStatic
        fun current(): LiveAndAiChat? = currentInstance

        /**
         * The last instance to call initialize() or openChat() becomes current().
         */
        private fun register(instance: LiveAndAiChat) { currentInstance = instance }
        /**
         * Destroying an older instance does not clear a newer one that registered later.
         */
        private fun unregister(instance: LiveAndAiChat) {
            if (currentInstance === instance) currentInstance = null
        }
    }
}
