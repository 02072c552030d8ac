/*
 * Represents an SDK failure as a string code plus a readable message, optionally keeping the raw
 * error text and the underlying Throwable. As a data class, two errors are equal only when all
 * four fields match.
 */
package cloud.zentalia.liveandaichat

data class ChatSdkError(
    val code: String,
    val message: String,
    val rawError: String? = null,
    val cause: Throwable? = null,
) {
    /**
     * The codes are plain String constants rather than an enum, so the code field can hold any
     * string; these ten are the values named here.
     */
    companion object {
        const val MISSING_WIDGET_KEY: String = "MISSING_WIDGET_KEY"
        const val MISSING_BUSINESS_KEY: String = "MISSING_BUSINESS_KEY"
        const val INVALID_PUBLIC_KEY: String = "INVALID_PUBLIC_KEY"
        const val CONFIG_FETCH_FAILED: String = "CONFIG_FETCH_FAILED"
        const val CHAT_CONFIG_UNAVAILABLE: String = "CHAT_CONFIG_UNAVAILABLE"
        const val CHAT_INITIALIZATION_FAILED: String = "CHAT_INITIALIZATION_FAILED"
        const val CHAT_DISABLED: String = "CHAT_DISABLED"
        const val NETWORK_ERROR: String = "NETWORK_ERROR"
        const val SERVER_ERROR: String = "SERVER_ERROR"
        const val INVALID_RESPONSE: String = "INVALID_RESPONSE"
    }
}
