/*
 * Plain JUnit tests of ChatStore, with no server: merging and ordering messages, deriving
 * flowState from the conversation and the assignment, and deciding when an availability notice is
 * due. JUnit builds a new instance for each test method, so each test starts with a fresh store.
 */
package cloud.zentalia.liveandaichat.store

import cloud.zentalia.liveandaichat.FlowState
import cloud.zentalia.liveandaichat.model.Assignment
import cloud.zentalia.liveandaichat.model.AssignmentStatus
import cloud.zentalia.liveandaichat.model.ChatMessage
import cloud.zentalia.liveandaichat.model.Conversation
import cloud.zentalia.liveandaichat.model.ConversationStatus
import cloud.zentalia.liveandaichat.model.MessageType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** ChatStore's merge, flowState and availability notice. */
class ChatStoreTest {
    private val store = ChatStore()

    private fun message(id: String, seq: Long?, content: String = id) =
        ChatMessage(id = id, conversationId = "c1", content = content, type = MessageType.AI, seq = seq)

    @Test fun mergeReplacesByIdAndPlacesNewMessagesBySeq() {
        store.setInitialMessages(listOf(message("a", 1), message("c", 3)))
        store.mergeMessage(message("local", null))
        store.mergeMessage(message("b", 2))
        store.mergeMessage(message("c", 3, "edited"))
        store.mergeMessage(message("d", 4))
        // Traced: [a, c] plus local gives [a, c, local], and b goes between a and c by seq. The
        // edited c replaces the old one in place, and d, with the highest seq, goes last, after
        // the seq-less local.
        assertEquals(listOf("a", "b", "c", "local", "d"), store.messages.value.map { it.id })
        assertEquals("edited", store.messages.value[2].content)
        // highestSeq tracks the largest seq merged so far, here 4 from d.
        assertEquals(4L, store.highestSeq.value)
    }

    @Test fun flowStateFollowsTheConversationThenTheAssignment() {
        fun flow(status: ConversationStatus, assignment: AssignmentStatus?): FlowState {
            store.setConversation(Conversation(id = "c1", status = status), assignment?.let { Assignment(id = "a1", status = it) })
            return store.flowState.value
        }
        assertEquals(FlowState.IDLE, store.flowState.value)
        // Expected results: with DECLINED it is still a bot conversation; WAITING or ASSIGNED
        // means handoff pending; ACCEPTED or ACTIVE means live chat; RESOLVED ends it even with an
        // accepted assignment.
        assertEquals(FlowState.BOT_CONVERSATION, flow(ConversationStatus.BOT_ACTIVE, AssignmentStatus.DECLINED))
        assertEquals(FlowState.HANDOFF_PENDING, flow(ConversationStatus.WAITING, null))
        assertEquals(FlowState.HANDOFF_PENDING, flow(ConversationStatus.BOT_ACTIVE, AssignmentStatus.ASSIGNED))
        assertEquals(FlowState.LIVE_CHAT, flow(ConversationStatus.WAITING, AssignmentStatus.ACCEPTED))
        assertEquals(FlowState.LIVE_CHAT, flow(ConversationStatus.ACTIVE, null))
        assertEquals(FlowState.ENDED, flow(ConversationStatus.RESOLVED, AssignmentStatus.ACCEPTED))
        store.setConversation(Conversation(id = "c1"), null)
        store.setAssignment(Assignment(id = "a1"))
        // An assignment set on its own, over a conversation left at its default status, is
        // expected to give HANDOFF_PENDING.
        assertEquals(FlowState.HANDOFF_PENDING, store.flowState.value)
        store.reset()
        assertEquals(FlowState.IDLE, store.flowState.value)
    }

    @Test fun availabilityNoticeIsDueOncePerChangeUntilReset() {
        // A value is due the first time and not when repeated. It is due again when it changes,
        // and due again after reset forgets the last one.
        assertTrue(store.consumeAvailabilityNoticeIfNew(false))
        assertFalse(store.consumeAvailabilityNoticeIfNew(false))
        assertTrue(store.consumeAvailabilityNoticeIfNew(true))
        store.reset()
        assertTrue(store.consumeAvailabilityNoticeIfNew(true))
    }
}
