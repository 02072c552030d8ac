/*
 * Subscribes to updates for one conversation and passes each payload to handleConversationUpdated,
 * suspending until the flow completes or the caller is cancelled.
 */
package cloud.zentalia.liveandaichat

import cloud.zentalia.liveandaichat.operations.Operations
import cloud.zentalia.liveandaichat.transport.SubscriptionClient
import cloud.zentalia.liveandaichat.transport.SubscriptionRequest
import cloud.zentalia.liveandaichat.transport.buildVariables

import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.json.put

internal suspend fun LiveAndAiChat.subscribeConversationUpdated(client: SubscriptionClient, conversationId: String) {
        // With collectLatest, an unfinished handler call is cancelled as soon as a newer
        // conversation payload arrives.
        client.subscribe(
            SubscriptionRequest(
                Operations.SUB_CONVERSATION_UPDATED,
                buildVariables { put("conversationId", conversationId) },
            ),
        ).collectLatest(this::handleConversationUpdated)
    }
