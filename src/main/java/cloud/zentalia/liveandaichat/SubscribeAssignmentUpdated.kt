/*
 * Opens the assignment-updated subscription for one conversation and feeds each incoming payload
 * to handleAssignmentUpdated, suspending until the flow ends or the calling coroutine is
 * cancelled.
 */
package cloud.zentalia.liveandaichat

import cloud.zentalia.liveandaichat.operations.Operations
import cloud.zentalia.liveandaichat.transport.SubscriptionClient
import cloud.zentalia.liveandaichat.transport.SubscriptionRequest
import cloud.zentalia.liveandaichat.transport.buildVariables

import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.json.put

internal suspend fun LiveAndAiChat.subscribeAssignmentUpdated(client: SubscriptionClient, conversationId: String) {
        // collectLatest cancels an unfinished handler call when a newer payload arrives.
        client.subscribe(
            SubscriptionRequest(
                Operations.SUB_ASSIGNMENT_UPDATED,
                buildVariables { put("conversationId", conversationId) },
            ),
        ).collectLatest(this::handleAssignmentUpdated)
    }
