/*
 * Streams typing-indicator events for one conversation into handleTypingIndicator, suspending the
 * caller until the subscription flow completes or is cancelled.
 */
package cloud.zentalia.liveandaichat

import cloud.zentalia.liveandaichat.operations.Operations
import cloud.zentalia.liveandaichat.transport.SubscriptionClient
import cloud.zentalia.liveandaichat.transport.SubscriptionRequest
import cloud.zentalia.liveandaichat.transport.buildVariables

import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.json.put

internal suspend fun LiveAndAiChat.subscribeTypingIndicator(client: SubscriptionClient, conversationId: String) {
        // The request variables carry only the conversation id, so customer typing events still
        // arrive and are filtered out by the handler.
        client.subscribe(
            SubscriptionRequest(
                Operations.SUB_TYPING_INDICATOR,
                buildVariables { put("conversationId", conversationId) },
            ),
        ).collectLatest(this::handleTypingIndicator)
    }
