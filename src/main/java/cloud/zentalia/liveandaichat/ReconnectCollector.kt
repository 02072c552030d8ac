package cloud.zentalia.liveandaichat

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Replays missed events when the connection comes back after a drop.
internal class ReconnectCollector(
    private val prev: Ref.ObjectRef<ConnectionState>,
    private val owner: LiveAndAiChat,
    private val conversationId: String,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(now: ConnectionState) {
        // IDLE to CONNECTED is a first connect, not a restore, so nothing is replayed.
        val justRestored =
            now == ConnectionState.CONNECTED &&
                prev.element != ConnectionState.IDLE &&
                prev.element != ConnectionState.CONNECTED
        // Updated before replaying, so each state is compared with the one just before it.
        prev.element = now
        if (justRestored) owner.replayMissedEvents(conversationId)
    }
}
