package cloud.zentalia.liveandaichat

import cloud.zentalia.liveandaichat.audio.NotificationTone
import cloud.zentalia.liveandaichat.model.ChatMessage
import cloud.zentalia.liveandaichat.model.MessageType
import cloud.zentalia.liveandaichat.operations.Operations
import cloud.zentalia.liveandaichat.transport.SubscriptionClient
import cloud.zentalia.liveandaichat.transport.SubscriptionRequest
import cloud.zentalia.liveandaichat.transport.buildVariables
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.json.put

// Collects incoming messages for the conversation, merges them into the store and
// plays the notification tone for new messages from the other side.
internal suspend fun LiveAndAiChat.subscribeMessages(
    launchScope: CoroutineScope,
    client: SubscriptionClient,
    conversationId: String,
) {
    val flow = client.subscribe(
        SubscriptionRequest(
            Operations.SUB_MESSAGE_RECEIVED,
            buildVariables { put("conversationId", conversationId) },
        ),
    )
    // If a newer event arrives, handling of the current one is cancelled at its next suspension
    // point.
    flow.collectLatest { data ->
        val node = data["csMessageReceived"] ?: return@collectLatest
        // Payloads that fail to decode are skipped without ending the collection.
        val msg = runCatching {
            json.decodeFromJsonElement(ChatMessage.serializer(), node)
        }.getOrNull() ?: return@collectLatest
        // Must be read before mergeMessage, which may add this id to the store.
        val isAlreadyPresent = store.messages.value.any { it.id == msg.id }
        store.mergeMessage(msg)
        // The customer's own messages, the server's echoes of their sends, are not received ones.
        if (msg.type != MessageType.CUSTOMER) emitMessage(msg)
        // Runs only when the message carries a total count.
        msg.totalMessages?.let { scheduleGapFillIfBehind(msg.conversationId, it) }
        // Only sound on messages from the OTHER side (agent/AI), not
        // the visitor's own outbound. Skip if already present in
        // store (avoids double-bell on the optimistic→server merge).
        val fromOthers = msg.type == MessageType.AGENT || msg.type == MessageType.AI
        // New AGENT and AI messages raise the unread count.
        if (!isAlreadyPresent && fromOthers) store.incrementUnread()
        // A missing config or widget counts as enabled. Only an explicit false mutes.
        val soundsOn = _orgConfig.value?.widget?.enableSounds != false
        // NotificationTone is a process singleton, so the last assignment
        // wins if several LiveAndAiChat instances coexist in the same process.
        NotificationTone.enabled = soundsOn
        if (!isAlreadyPresent && fromOthers && soundsOn) {
            NotificationTone.play()
        }
    }
}
