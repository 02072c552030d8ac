package cloud.zentalia.liveandaichat

import android.util.Log

import cloud.zentalia.liveandaichat.model.Conversation
import cloud.zentalia.liveandaichat.model.ConversationStatus

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Handles a `csConversationUpdated` update carrying the full Conversation
 * envelope. A status of CLOSED or RESOLVED clears the session identifiers,
 * cancels the subscriptions and resets the lifecycle to NOT_STARTED.
 */
internal suspend fun LiveAndAiChat.handleConversationUpdated(data: JsonObject) {
    val node = data["csConversationUpdated"] ?: return
    // An undecodable payload is dropped quietly instead of ending the subscription.
    val conv = runCatching { json.decodeFromJsonElement<Conversation>(node) }.getOrNull() ?: return
    // The current assignment is passed through unchanged; only the conversation is replaced.
    store.setConversation(conv, store.assignment.value)
    if (conv.status == ConversationStatus.CLOSED
        || conv.status == ConversationStatus.RESOLVED
    ) {
        // Conversation ended: drop the conversation-scoped identifiers,
        // stop the subscriptions and return to NOT_STARTED so a later
        // message begins a fresh session.
        Log.d("LiveAndAiChat",
            "conversation ${conv.id} ended (${conv.status}) · clearing session for next-message restart")
        sessionManager.conversationId = null
        sessionManager.assignmentId = null
        // Nothing below suspends, so the remaining resets still finish even if this handler runs
        // inside the cancelled job.
        subscriptionsJob?.cancel()
        subscriptionsJob = null
        // initJob is only cleared here, not cancelled.
        initJob = null
        _lifecycle.value = ChatSdkLifecycle.NOT_STARTED
    }
}
