/*
 * Starts six concurrent subscriptions for one conversation in a caller-supplied scope. Four hand
 * the client to the receiver's own subscribe methods, one keeps a heartbeat stream collected while
 * ignoring its events, and one turns org-availability snapshots into calls on the receiver. Each
 * runs in its own launched coroutine, so cancelling the scope stops all six.
 */
package cloud.zentalia.liveandaichat

import cloud.zentalia.liveandaichat.operations.Operations
import cloud.zentalia.liveandaichat.transport.SubscriptionClient
import cloud.zentalia.liveandaichat.transport.SubscriptionRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.intOrNull

/**
 * Subscribe-all block — launches six GraphQL subscriptions, each on its own
 * coroutine in the given scope:
 *   - 4 event subscriptions for this conversation
 *   - 1 server heartbeat subscription
 *   - 1 `csOrgAvailability` subscription, whose snapshots are applied to the
 *     conversation through [LiveAndAiChat.applyOrgAvailability]
 */
internal class SubscribeAllBlock(
    private val client: SubscriptionClient,
    private val conversationId: String,
    private val receiver: LiveAndAiChat,
) {

    /**
     * Returns right after launching; the coroutines then run independently under the scope's job.
     */
    operator fun invoke(scope: CoroutineScope) {
        // Only the messages subscription also receives the launched coroutine's own scope.
        scope.launch { receiver.subscribeMessages(this, client, conversationId) }
        scope.launch { receiver.subscribeConversationUpdated(client, conversationId) }
        scope.launch { receiver.subscribeTypingIndicator(client, conversationId) }
        scope.launch { receiver.subscribeAssignmentUpdated(client, conversationId) }
        scope.launch {
            // The empty collector keeps the heartbeat subscription open; its payloads are
            // discarded.
            client.subscribe(SubscriptionRequest(Operations.SUB_HEARTBEAT))
                .collectLatest { }
        }
        scope.launch {
            client.subscribe(SubscriptionRequest(Operations.SUB_ORG_AVAILABILITY))
                .collectLatest { data ->
                    val snap = data["csOrgAvailability"] as? JsonObject ?: return@collectLatest
                    // Snapshots lacking a csOrgAvailability object or an anyOnline primitive are
                    // dropped; agentsOnline falls back to 0, so {anyOnline: true} applies (true,
                    // 0).
                    val anyOnline = (snap["anyOnline"] as? JsonPrimitive)?.boolean ?: return@collectLatest
                    val agentsOnline = (snap["agentsOnline"] as? JsonPrimitive)?.intOrNull ?: 0
                    receiver.applyOrgAvailability(conversationId, anyOnline, agentsOnline, false)
                }
        }
    }

}
