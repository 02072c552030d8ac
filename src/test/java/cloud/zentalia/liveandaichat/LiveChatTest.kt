/*
 * Runs every test twice, once per transport, each time with the key that the parameters pair with
 * that mode. start builds the instance and registers a listener that appends each callback to a
 * thread-safe list. It then initializes, waits for READY and CONNECTED, and awaits live
 * subscriptions. Tests drive the server through Agent (messages, typing, assignments, outages,
 * agent counts) and assert on both the instance's flows and the recorded callbacks; stop destroys
 * the instance after each test.
 */
package cloud.zentalia.liveandaichat

import cloud.zentalia.liveandaichat.audio.NotificationTone
import cloud.zentalia.liveandaichat.model.AssignmentStatus
import cloud.zentalia.liveandaichat.model.ChatMessage
import cloud.zentalia.liveandaichat.model.MessageStatus
import cloud.zentalia.liveandaichat.model.MessageType
import cloud.zentalia.liveandaichat.model.TransportMode
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner

/** Sending, live events, handoff, typing and reconnects, over SSE and over graphql-transport-ws. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class LiveChatTest(private val apiKey: String, private val mode: TransportMode) {
    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
        fun transports() = listOf(arrayOf<Any>("sk_live_demo", TransportMode.SSE), arrayOf<Any>("sk_live_ws", TransportMode.WS))
    }

    private lateinit var sdk: LiveAndAiChat
    /**
     * Copy-on-write lists, because listener callbacks arrive on other threads while the test
     * thread reads them.
     */
    private val received = CopyOnWriteArrayList<ChatMessage>()
    private val sent = CopyOnWriteArrayList<ChatMessage>()
    private val errors = CopyOnWriteArrayList<LiveAndAiChatError>()
    private val typing = CopyOnWriteArrayList<Boolean>()
    private val connection = CopyOnWriteArrayList<ConnectionState>()

    @Before fun start() {
        sdk = newChat(apiKey, mode)
        sdk.addListener(object : LiveAndAiChat.Listener {
            override fun onMessageReceived(message: ChatMessage) { received += message }
            override fun onMessageSent(message: ChatMessage) { sent += message }
            override fun onError(error: LiveAndAiChatError) { errors += error }
            override fun onTyping(isTyping: Boolean) { typing += isTyping }
            override fun onConnectionChange(state: ConnectionState) { connection += state }
        })
        sdk.initialize()
        waitFor("READY and connected") {
            sdk.lifecycle.value == ChatSdkLifecycle.READY && sdk.connectionState.value == ConnectionState.CONNECTED
        }
        sdk.awaitLiveSubscriptions()
        // Typing events from setup are dropped, so assertions on typing see only what a test
        // triggers.
        typing.clear()
    }

    @After fun stop() = sdk.destroy()

    private fun messages(type: MessageType) = sdk.messages.value.filter { it.type == type }

    @Test fun sentMessageIsReplacedByTheServerCopyAndTheAiAnswers() {
        // The list as sendMessage left it: the stand-in may answer before the next line reads it.
        val lists = CopyOnWriteArrayList<List<ChatMessage>>()
        val watch = sdk.messages.onEach { lists += it }.launchIn(CoroutineScope(Dispatchers.Unconfined))
        sdk.sendMessage("Where is my parcel")
        watch.cancel()
        // The first non-empty snapshot holds the single optimistic message, with a temp_ id and
        // SENT status.
        val optimistic = lists.first { it.isNotEmpty() }.single()
        assertTrue(optimistic.id.startsWith("temp_"))
        assertEquals(MessageStatus.SENT, optimistic.status)

        waitFor("the AI answer") { messages(MessageType.AI).isNotEmpty() }
        waitFor("the server copy") { sdk.messages.value.none { it.id.startsWith("temp_") } }
        val mine = messages(MessageType.CUSTOMER).single()
        // The server copy keeps the clientId, which links it to the optimistic message it
        // replaced.
        assertEquals(optimistic.clientId, mine.clientId)
        waitFor("onMessageSent") { sent.isNotEmpty() }
        assertEquals(mine.id, sent.single().id)
        assertEquals("You wrote 4 words: \"Where is my parcel\". Ask for an agent if you would like a person to help.", messages(MessageType.AI).single().content)
        assertTrue(received.any { it.type == MessageType.AI })
        // The customer's own message, sent or echoed back, is not a received one.
        assertTrue(received.none { it.type == MessageType.CUSTOMER })
        // The widget is closed, so the AI answer counts as unread.
        assertEquals(1, sdk.unreadCount.value)
        // The store's highest seq equals the AI answer's seq, the latest event seen.
        assertEquals(messages(MessageType.AI).single().seq, sdk.store.highestSeq.value)
    }

    /**
     * The outage makes the send fail, marking it FAILED with one SYSTEM error. The retry waits
     * until a DISCONNECTED was seen and the connection is back. It resends by id, the message gets
     * a msg_ id, and the server stores exactly one copy.
     */
    @Test fun failedSendIsMarkedAndRetryResendsIt() {
        Agent.outage(2_000)
        sdk.sendMessage("Are you there")
        waitFor("FAILED") { sdk.messages.value.singleOrNull()?.status == MessageStatus.FAILED }
        assertEquals(ErrorType.SYSTEM, errors.single().type)

        waitFor("the reconnect", 30_000) { sdk.connectionState.value == ConnectionState.CONNECTED && connection.contains(ConnectionState.DISCONNECTED) }
        sdk.retryMessage(sdk.messages.value.single().id)
        waitFor("the resend") { messages(MessageType.CUSTOMER).singleOrNull()?.id?.startsWith("msg_") == true }
        waitFor("onMessageSent") { sent.isNotEmpty() }
        assertEquals(messages(MessageType.CUSTOMER).single().id, sent.single().id)
        val stored = Agent.conversation(apiKey, sdk.conversationId())["messages"]!!.jsonArray
        assertEquals(1, stored.count { it.jsonObject["content"]!!.jsonPrimitive.content == "Are you there" })
    }

    @Test fun agentTypingMessagesAndAssignmentArrive() {
        val id = sdk.conversationId()
        sdk.sendTypingStart()
        waitFor("the customer typing on the server") { Agent.conversation(apiKey, id)["customerTyping"]!!.jsonPrimitive.content == "true" }
        sdk.sendTypingStop()
        waitFor("the customer stopping") { Agent.conversation(apiKey, id)["customerTyping"]!!.jsonPrimitive.content == "false" }
        // The customer's own typing events are not the agent's.
        assertFalse(sdk.agentTyping.value)
        assertTrue(typing.isEmpty())

        // Handoff goes through HANDOFF_PENDING with a PENDING assignment whose id is also
        // persisted. After Agent accepts it, the assignment becomes ACCEPTED, the flow becomes
        // LIVE_CHAT, and the agent's name lands on the conversation.
        sdk.requestHandoff("need a person")
        // The conversation's WAITING alone gives HANDOFF_PENDING; the assignment comes a moment later.
        waitFor("the pending assignment") {
            sdk.flowState.value == FlowState.HANDOFF_PENDING && sdk.assignment.value != null && sdk.sessionManager.assignmentId != null
        }
        assertEquals(AssignmentStatus.PENDING, sdk.assignment.value!!.status)
        assertEquals(sdk.assignment.value!!.id, sdk.sessionManager.assignmentId)
        // requestHandoff stores the PENDING assignment of its own reply too, even after a newer update.
        Thread.sleep(1_000)

        Agent.accept(id, "Grace")
        waitFor("the accepted assignment") { sdk.assignment.value?.status == AssignmentStatus.ACCEPTED }
        waitFor("the live chat") { sdk.flowState.value == FlowState.LIVE_CHAT }
        assertEquals("Grace", sdk.conversation.value!!.assignedAgentName)

        Agent.typing(id, true)
        waitFor("the agent typing") { sdk.agentTyping.value }
        Agent.say(id, "Hello, Grace here")
        Agent.typing(id, false)
        waitFor("the agent's message") { messages(MessageType.AGENT).isNotEmpty() && !sdk.agentTyping.value }
        // Exactly one true and one false: the agent's typing events only, in order.
        assertEquals(listOf(true, false), typing)
        assertEquals("Hello, Grace here", received.single { it.type == MessageType.AGENT }.content)
        // The widget is closed, so the agent's message is unread.
        assertEquals(1, sdk.unreadCount.value)
        // The tone follows the org's widget.enableSounds (off for sk_live_ws).
        assertEquals(apiKey == "sk_live_demo", NotificationTone.enabled)

        // With an agent on the conversation the AI stays quiet.
        sdk.sendMessage("Thanks")
        waitFor("the server copy") { messages(MessageType.CUSTOMER).any { it.content == "Thanks" && it.seq != null } }
        // Gives the AI time to answer, if it were going to, before checking that it did not.
        Thread.sleep(300)
        assertTrue(messages(MessageType.AI).isEmpty())
    }

    /**
     * A RESOLVED end takes the lifecycle to NOT_STARTED, the flow to ENDED, and clears the saved
     * conversation id.
     */
    @Test fun resolvedConversationEndsTheSession() {
        val ended = sdk.conversationId()
        Agent.say(ended, "Anything else?")
        waitFor("the agent's message") { messages(MessageType.AGENT).isNotEmpty() }
        Agent.end(ended, "RESOLVED")
        waitFor("NOT_STARTED") { sdk.lifecycle.value == ChatSdkLifecycle.NOT_STARTED }
        assertEquals(FlowState.ENDED, sdk.flowState.value)
        assertNull(sdk.sessionManager.conversationId)

        // Without a conversation a send is refused with a VALIDATION error.
        sdk.sendMessage("hello?")
        assertEquals(ErrorType.VALIDATION, errors.single().type)
        assertEquals(listOf("Anything else?"), sdk.messages.value.map { it.content })

        // A fresh session: a replay after a drop brings its own events only, none of the ended one.
        sdk.initialize()
        waitFor("the fresh session") { sdk.lifecycle.value == ChatSdkLifecycle.READY && sdk.conversation.value?.id != ended }
        val fresh = sdk.conversationId()
        assertTrue(sdk.messages.value.isEmpty())
        Agent.outage(2_000)
        waitFor("the drop") { sdk.connectionState.value != ConnectionState.CONNECTED }
        Agent.say(fresh, "Welcome back")
        waitFor("the replay", 30_000) { messages(MessageType.AGENT).any { it.content == "Welcome back" } }
        // Lets any further replayed events land before checking that every message belongs to the
        // fresh conversation.
        Thread.sleep(500)
        assertEquals(listOf(fresh), sdk.messages.value.map { it.conversationId }.distinct())
    }

    /**
     * A message said during the outage must arrive by replay after the reconnect, with
     * DISCONNECTED recorded on the way.
     */
    @Test fun eventsMissedWhileDisconnectedAreReplayed() {
        val id = sdk.conversationId()
        Agent.outage(2_000)
        waitFor("the drop") { sdk.connectionState.value != ConnectionState.CONNECTED }
        Agent.say(id, "Sent while you were away")
        waitFor("the replay", 30_000) { messages(MessageType.AGENT).any { it.content == "Sent while you were away" } }
        assertEquals(ConnectionState.CONNECTED, sdk.connectionState.value)
        assertTrue(connection.contains(ConnectionState.DISCONNECTED))
    }

    @Test fun heartbeatsKeepAnIdleConnectionPastTheWatchdog() {
        // The watchdog checks every 15 s and cuts a stream silent for 30 s; heartbeats come every 10 s.
        connection.clear()
        // 50 s spans more than one silent 30 s window and several watchdog checks; an empty
        // connection list means the state never changed.
        Thread.sleep(50_000)
        assertEquals(ConnectionState.CONNECTED, sdk.connectionState.value)
        assertTrue(connection.toString(), connection.isEmpty())
    }

    @Test fun aGapTooBigToReplayReloadsTheLatestPage() {
        val id = sdk.conversationId()
        Agent.outage(8_000)
        waitFor("the drop") { sdk.connectionState.value != ConnectionState.CONNECTED }
        // 205 messages arrive during the 8 s outage. After the reconnect only the latest page of
        // 200 is loaded, so the 5 oldest are missing while "update 204" is present.
        repeat(205) { Agent.say(id, "update $it") }
        waitFor("the reload", 30_000) { messages(MessageType.AGENT).any { it.content == "update 204" } }
        // The latest page holds 200 messages; the oldest updates are not in it.
        assertEquals(200, messages(MessageType.AGENT).size)
    }

    @Test fun messageCountAheadOfTheStoreFillsTheGap() {
        val id = sdk.conversationId()
        Agent.say(id, "first")
        waitFor("the first message") { messages(MessageType.AGENT).size == 1 }
        // Lose it locally, as a missed event would; the next event's totalMessages is then ahead.
        sdk.store.removeMessage(messages(MessageType.AGENT).single().id)
        Agent.say(id, "second")
        // The gap-fill must bring back the removed message in order before the new one.
        waitFor("the gap-fill") { messages(MessageType.AGENT).map { it.content } == listOf("first", "second") }
    }

    @Test fun availabilityNoticeOncePerChange() {
        // The agent count to restore afterwards: 1 for sk_live_demo, 0 otherwise.
        val before = if (apiKey == "sk_live_demo") 1 else 0
        try {
            Agent.agentsOnline(apiKey, 3)
            waitFor("the online notice") { messages(MessageType.SYSTEM).size == 1 }
            // Going from 3 to 4 online changes nothing visible. 4 to 0 gives one "stepped away"
            // notice, and 0 to 2 gives a second "now available", for three notices in all.
            Agent.agentsOnline(apiKey, 4)
            Agent.agentsOnline(apiKey, 0)
            waitFor("the offline notice") { messages(MessageType.SYSTEM).size == 2 }
            Agent.agentsOnline(apiKey, 2)
            waitFor("the second online notice") { messages(MessageType.SYSTEM).size == 3 }
            assertTrue(sdk.agentsOnline.value)
            val notices = messages(MessageType.SYSTEM).map { it.content }
            assertTrue(notices[0].contains("now available") && notices[1].contains("stepped away") && notices[2].contains("now available"))
        } finally {
            Agent.agentsOnline(apiKey, before)
        }
    }
}
