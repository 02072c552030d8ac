package cloud.zentalia.liveandaichat

// Watches connection state for this conversation and fills event gaps after reconnects.
internal suspend fun LiveAndAiChat.runGapFillJob(conversationId: String) {
    // Returns only when the reconnect observation itself returns.
    observeReconnectsForGapFill(conversationId)
}
