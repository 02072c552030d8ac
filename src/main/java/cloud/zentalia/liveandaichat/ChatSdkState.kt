/*
 * Holds six independent boolean flags and an optional error. Nothing here stops several flags,
 * such as isLoading and isReady, from being true at once.
 */
package cloud.zentalia.liveandaichat

data class ChatSdkState(
    val isLoading: Boolean,
    val isInitializing: Boolean,
    val isConnecting: Boolean,
    val isReady: Boolean,
    val isUnavailable: Boolean,
    val isOpen: Boolean,
    val error: ChatSdkError? = null,
) {
    companion object {
        /**
         * Starting value with every flag false and no error; use copy() to change single fields.
         */
        val INITIAL: ChatSdkState = ChatSdkState(
            isLoading = false,
            isInitializing = false,
            isConnecting = false,
            isReady = false,
            isUnavailable = false,
            isOpen = false,
            error = null,
        )
    }
}
