/*
 * Tracks connection-state emissions and asks the owner to replay missed events for one
 * conversation whenever the state becomes CONNECTED after being neither IDLE nor CONNECTED.
 */
package cloud.zentalia.liveandaichat

import kotlinx.coroutines.flow.FlowCollector

// Replays missed events when the connection comes back after a drop.
internal class ReconnectCollector(
    private var prev: ConnectionState,
    private val owner: LiveAndAiChat,
    private val conversationId: String,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(now: ConnectionState) {
        // Moving from IDLE to CONNECTED is a first connect and replays nothing, and repeated
        // CONNECTED emissions also replay nothing.
        val justRestored =
            now == ConnectionState.CONNECTED &&
                prev != ConnectionState.IDLE &&
                prev != ConnectionState.CONNECTED
        // The previous state is updated before the replay is awaited.
        prev = now
        if (justRestored) owner.replayMissedEvents(conversationId)
    }
}
