package cloud.zentalia.liveandaichat

import android.util.Log

import cloud.zentalia.liveandaichat.model.TransportMode

/**
 * Configuration for the Android chat SDK.
 *
 * Minimal construction:
 * ```
 * val config = LiveAndAiChatConfig(
 *     apiKey = BuildConfig.CLOUD_INTEGRATION_API_KEY,
 * )
 * ```
 */
data class LiveAndAiChatConfig(
    /**
     * The API key in its keyId-only form (e.g. `sk_live_...`). Required, must
     * not be blank.
     *
     * A `keyId:secret` pair is accepted, but the SDK warns and uses only the
     * keyId portion, since the secret would be extractable from the APK.
     */
    val apiKey: String,

    /**
     * Default `https://service.chatvendor.example` (no trailing slash). The
     * endpoints `${baseUrl}${gqlPath}`, `${baseUrl}$ssePath` and the WS
     * endpoint are derived from this. Any other value is rejected.
     */
    val baseUrl: String = DEFAULT_BASE_URL,

    /** Default `/service`. Paired with [baseUrl]. */
    val gqlPath: String = "/service",

    /** Default `/graphql/stream`. SSE streaming transport. */
    val ssePath: String = "/graphql/stream",

    /** Default `/graphql/ws` (graphql-ws). */
    val wsPath: String = "/graphql/ws",

    /**
     * Preferred transport mode, or null when none is set.
     */
    val transport: TransportMode? = null,

    /**
     * Optional initial message for the conversation.
     */
    val initialMessage: String? = null,
) {
    /**
     * Checks run at construction, so no config with a blank key or rejected baseUrl can exist.
     */
    init {
        require(apiKey.isNotBlank()) { "apiKey must not be blank" }
        // Embed-mode is keyId-only (`sk_<env>_<id>`). The secret would be burned
        // into the APK in plaintext, so a keyId:secret pair only gets a warning
        // and the keyId portion is used.
        if (apiKey.contains(':')) {
            // This only warns: apiKey keeps the full pair and the keyId is split off in
            // effectiveApiKey.
            Log.w(
                "LiveAndAiChat",
                "apiKey contains ':' — embedding the keyId:secret form in a mobile app exposes the secret to any user with access to the APK. The SDK will use the keyId portion only (chat-widget mode). Use the keyId-only form (e.g. sk_live_xxx).",
            )
        }
        // The scheme check runs first, so a value without http or https reports that instead of
        // the override error.
        require(baseUrl.startsWith("http://") || baseUrl.startsWith("https://")) {
            "baseUrl must start with http:// or https://"
        }
        // Release builds pin the endpoint so that shipped apps cannot redirect
        // customer and session traffic to another host.
        if (baseUrl != DEFAULT_BASE_URL) {
            // This is an exact string match, so even the default with a trailing slash is
            // rejected.
            throw IllegalArgumentException(
                "baseUrl override is only allowed in debug SDK builds. " +
                    "Shipped (release) builds must use the default https://service.chatvendor.example."
            )
        }
    }

    /**
     * Credential bearer the client puts on every HTTP / WS call. Always
     * the keyId-only form — extracts the `sk_<env>_<id>` prefix if the
     * consumer passed a `keyId:secret` pair.
     */
    internal val effectiveApiKey: String
        get() = if (apiKey.contains(':')) apiKey.substringBefore(':').trim() else apiKey

    /** Derived HTTPS endpoint for POST. */
    val gqlEndpoint: String get() = baseUrl.trimEnd('/') + gqlPath

    /** Derived HTTPS endpoint for SSE subscriptions. */
    val sseEndpoint: String get() = baseUrl.trimEnd('/') + ssePath

    /** Derived WS/WSS endpoint for graphql-ws subscriptions. */
    val wsEndpoint: String
        get() = run {
            val httpBase = baseUrl.trimEnd('/')
            // https://service.chatvendor.example -> wss://service.chatvendor.example
            // http://localhost:3001 -> ws://localhost:3001
            val wsBase = when {
                httpBase.startsWith("https://") -> "wss://" + httpBase.removePrefix("https://")
                httpBase.startsWith("http://")  -> "ws://" + httpBase.removePrefix("http://")
                else -> httpBase
            }
            wsBase + wsPath
        }

    /**
     * DEFAULT_BASE_URL is the only baseUrl the init check accepts, so changing it moves every
     * derived endpoint.
     */
    companion object {
        /** Default SaaS origin — `https://service.chatvendor.example` (no trailing slash). */
        internal const val DEFAULT_BASE_URL = "https://service.chatvendor.example"
    }
}
