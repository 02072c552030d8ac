package cloud.zentalia.liveandaichat

import kotlinx.serialization.json.JsonObject

/**
 * Handles a `csTypingIndicator` update. Typing state from anyone other than
 * the customer is mirrored onto the store and emitted; customer-typing
 * events are ignored.
 */
internal suspend fun LiveAndAiChat.handleTypingIndicator(data: JsonObject) {
    val ind = data["csTypingIndicator"] as? JsonObject ?: return
    // Both true and "true" match once quotes are trimmed; a missing or other value means not
    // typing.
    val isTyping = ind["isTyping"]?.toString()?.trim('"') == "true"
    val userType = ind["userType"]?.toString()?.trim('"')
    // A missing userType counts as non-customer.
    if (userType != "customer") {
        store.setAgentTyping(isTyping)
        emitTyping(isTyping)
    }
}
