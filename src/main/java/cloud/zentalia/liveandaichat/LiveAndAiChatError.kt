/*
 * Chat failure thrown as a RuntimeException, tagged with category, recoverability, optional code
 * and conversation-closed state.
 */
package cloud.zentalia.liveandaichat

data class LiveAndAiChatError(
    val type: ErrorType,
    override val message: String,
    val recoverable: Boolean,
    val code: String? = null,
    val conversationClosed: Boolean = false,
    override val cause: Throwable? = null,
) : RuntimeException(message, cause)
