package cloud.zentalia.liveandaichat.store

import cloud.zentalia.liveandaichat.FlowState
import cloud.zentalia.liveandaichat.model.Assignment
import cloud.zentalia.liveandaichat.model.AssignmentStatus
import cloud.zentalia.liveandaichat.model.ChatMessage
import cloud.zentalia.liveandaichat.model.Conversation
import cloud.zentalia.liveandaichat.model.ConversationStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The chat state behind the SDK's public flows. Every write goes through a StateFlow, so readers on
 * any thread see a consistent list.
 */
class ChatStore {
    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    private val _conversation = MutableStateFlow<Conversation?>(null)
    val conversation: StateFlow<Conversation?> = _conversation.asStateFlow()

    private val _assignment = MutableStateFlow<Assignment?>(null)
    val assignment: StateFlow<Assignment?> = _assignment.asStateFlow()

    private val _agentTyping = MutableStateFlow(false)
    val agentTyping: StateFlow<Boolean> = _agentTyping.asStateFlow()

    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()

    private val _widgetOpen = MutableStateFlow(false)
    val widgetOpen: StateFlow<Boolean> = _widgetOpen.asStateFlow()

    private val _flowState = MutableStateFlow(FlowState.IDLE)
    val flowState: StateFlow<FlowState> = _flowState.asStateFlow()

    private val _agentsOnline = MutableStateFlow(false)
    val agentsOnline: StateFlow<Boolean> = _agentsOnline.asStateFlow()

    private val _highestSeq = MutableStateFlow(0L)
    /** The highest seq among the merged messages; replay after a reconnect starts from it. */
    val highestSeq: StateFlow<Long> = _highestSeq.asStateFlow()

    /** The anyOnline value of the last availability notice shown, or null before the first. */
    @Volatile private var availabilityNoticeFor: Boolean? = null

    /**
     * Replaces the message with the same id in place. A new one goes before the first message with
     * a higher seq, so late (replayed or gap-filled) messages keep their order; without a seq it
     * is appended.
     */
    fun mergeMessage(message: ChatMessage) {
        _messages.update { list ->
            val i = list.indexOfFirst { it.id == message.id }
            if (i >= 0) return@update list.toMutableList().also { it[i] = message }
            val seq = message.seq ?: return@update list + message
            val at = list.indexOfFirst { (it.seq ?: -1) > seq }
            if (at < 0) list + message else list.toMutableList().also { it.add(at, message) }
        }
        message.seq?.let { seq -> _highestSeq.update { maxOf(it, seq) } }
    }

    fun setInitialMessages(messages: List<ChatMessage>) {
        _messages.value = messages
        _highestSeq.value = messages.mapNotNull { it.seq }.maxOrNull() ?: 0L
    }

    fun removeMessage(id: String) {
        _messages.update { list -> list.filterNot { it.id == id } }
    }

    fun updateMessage(id: String, transform: (ChatMessage) -> ChatMessage) {
        _messages.update { list -> list.map { if (it.id == id) transform(it) else it } }
    }

    fun setConversation(conversation: Conversation?, assignment: Assignment?) {
        _conversation.value = conversation
        _assignment.value = assignment
        deriveFlowState()
    }

    fun setAssignment(assignment: Assignment) {
        _assignment.value = assignment
        deriveFlowState()
    }

    fun setAgentTyping(typing: Boolean) {
        _agentTyping.value = typing
    }

    fun setAgentsOnline(anyOnline: Boolean, @Suppress("UNUSED_PARAMETER") agentsOnline: Int) {
        _agentsOnline.value = anyOnline
    }

    /** True the first time a notice for this anyOnline value is due, false while it repeats. */
    @Synchronized
    fun consumeAvailabilityNoticeIfNew(anyOnline: Boolean): Boolean {
        if (availabilityNoticeFor == anyOnline) return false
        availabilityNoticeFor = anyOnline
        return true
    }

    /** Counts a new message from the other side while the chat UI is closed. */
    fun incrementUnread() {
        if (!_widgetOpen.value) _unreadCount.update { it + 1 }
    }

    /** Opening the chat UI marks everything read. */
    fun openWidget() {
        _widgetOpen.value = true
        _unreadCount.value = 0
    }

    fun closeWidget() {
        _widgetOpen.value = false
    }

    fun reset() {
        _messages.value = emptyList()
        _conversation.value = null
        _assignment.value = null
        _agentTyping.value = false
        _unreadCount.value = 0
        _widgetOpen.value = false
        _agentsOnline.value = false
        _highestSeq.value = 0L
        availabilityNoticeFor = null
        deriveFlowState()
    }

    /**
     * No conversation is IDLE and a closed or resolved one ENDED. An accepted assignment or an
     * ACTIVE conversation is LIVE_CHAT, a pending or assigned one or a WAITING conversation
     * HANDOFF_PENDING; anything else is the bot conversation.
     */
    private fun deriveFlowState() {
        val conv = _conversation.value
        val asg = _assignment.value?.status
        _flowState.value = when {
            conv == null -> FlowState.IDLE
            conv.status == ConversationStatus.CLOSED || conv.status == ConversationStatus.RESOLVED -> FlowState.ENDED
            conv.status == ConversationStatus.ACTIVE || asg == AssignmentStatus.ACCEPTED -> FlowState.LIVE_CHAT
            conv.status == ConversationStatus.WAITING ||
                asg == AssignmentStatus.PENDING || asg == AssignmentStatus.ASSIGNED -> FlowState.HANDOFF_PENDING
            else -> FlowState.BOT_CONVERSATION
        }
    }
}
