/*
 * Exercises config and user validation and the init path of LiveAndAiChat. Most tests initialize,
 * wait with awaitSettled until the lifecycle leaves NOT_STARTED and INITIALIZING, assert on
 * lifecycle, state, errors or logs, then destroy. The tests share the persisted SessionManager
 * store, so a conversation saved by one instance is what the next instance with a matching
 * identity resumes. Random UUIDs in names and emails keep runs apart on the server, whose records
 * are read back through Agent.
 */
package cloud.zentalia.liveandaichat

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import cloud.zentalia.liveandaichat.model.MessageType
import cloud.zentalia.liveandaichat.session.SessionManager
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Configuration, identity and initialization against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class InitTest {
    /**
     * Any lifecycle past init counts as settled, including FAILED and UNAVAILABLE, so failing keys
     * end the wait too.
     */
    private fun LiveAndAiChat.awaitSettled() = waitFor("init to settle") {
        lifecycle.value != ChatSdkLifecycle.INITIALIZING && lifecycle.value != ChatSdkLifecycle.NOT_STARTED
    }

    /**
     * The email decides which saved session a later instance may resume.
     */
    private fun started(email: String) =
        newChat(user = ChatUser(customerName = "Ada", customerEmail = email)).apply { initialize(); awaitSettled() }

    /**
     * Rejects a blank key, a baseUrl with a trailing slash, an ftp scheme, a blank customer name,
     * and a Builder with no config. From the default base, GraphQL goes to /service, SSE to
     * /graphql/stream, and WebSocket swaps https for wss at /graphql/ws.
     */
    @Test fun configAndUserRules() {
        assertThrows(IllegalArgumentException::class.java) { LiveAndAiChatConfig(apiKey = " ") }
        assertThrows(IllegalArgumentException::class.java) { LiveAndAiChatConfig(apiKey = "sk_live_demo", baseUrl = "https://service.chatvendor.example/") }
        assertThrows(IllegalArgumentException::class.java) { LiveAndAiChatConfig(apiKey = "sk_live_demo", baseUrl = "ftp://service.chatvendor.example") }
        assertThrows(IllegalArgumentException::class.java) { ChatUser(customerName = "  ") }
        assertThrows(IllegalStateException::class.java) { LiveAndAiChat.Builder(ApplicationProvider.getApplicationContext<Application>()).build() }
        val config = LiveAndAiChatConfig(apiKey = "sk_live_demo")
        assertEquals("https://service.chatvendor.example/service", config.gqlEndpoint)
        assertEquals("https://service.chatvendor.example/graphql/stream", config.sseEndpoint)
        assertEquals("wss://service.chatvendor.example/graphql/ws", config.wsEndpoint)
    }

    /**
     * A key with a colon-separated secret still reaches READY, and a warning logged under the
     * LiveAndAiChat tag says the secret is exposed.
     */
    @Test fun aKeyIdSecretPairIsUsedByItsKeyId() {
        val sdk = newChat(apiKey = "sk_live_demo:s3cret")
        sdk.initialize()
        sdk.awaitSettled()
        assertEquals(ChatSdkLifecycle.READY, sdk.lifecycle.value)
        assertTrue(ShadowLog.getLogsForTag("LiveAndAiChat").any { it.msg.contains("exposes the secret") })
        sdk.destroy()
    }

    /**
     * initialize, openChat and initialize are called back to back. The unique name lets the server
     * count show exactly one conversation, so all three calls joined one init. The instance then
     * has the widget open, connects, and sits in BOT_CONVERSATION with agents online.
     */
    @Test fun concurrentCallsJoinOneInit() {
        val name = "Joiner ${UUID.randomUUID()}"
        val sdk = newChat(user = ChatUser(customerName = name))
        sdk.initialize()
        sdk.openChat()
        sdk.initialize()
        sdk.awaitSettled()
        assertEquals(ChatSdkLifecycle.READY, sdk.lifecycle.value)
        val state = sdk.state.value
        assertTrue(state.isReady && state.isOpen && !state.isLoading && state.error == null)
        assertEquals("Acme Support", sdk.orgConfig.value!!.branding.companyName)
        waitFor("CONNECTED") { sdk.connectionState.value == ConnectionState.CONNECTED }
        assertEquals(FlowState.BOT_CONVERSATION, sdk.flowState.value)
        assertTrue(sdk.agentsOnline.value)
        assertEquals(1, Agent.conversations("sk_live_demo").count { it["customerName"]!!.jsonPrimitive.content == name })
        sdk.destroy()
    }

    /**
     * Each key is paired with the error code it must produce; all three end UNAVAILABLE rather
     * than FAILED.
     */
    @Test fun gatesEndUnavailable() {
        for ((key, code) in listOf(
            "sk_live_noconfig" to ChatSdkError.CHAT_CONFIG_UNAVAILABLE,
            "sk_live_disabled" to ChatSdkError.CHAT_DISABLED,
            "sk_live_modules_off" to ChatSdkError.CHAT_DISABLED,
        )) {
            val sdk = newChat(apiKey = key)
            sdk.initialize()
            sdk.awaitSettled()
            assertEquals(key, ChatSdkLifecycle.UNAVAILABLE, sdk.lifecycle.value)
            assertTrue(key, sdk.state.value.isUnavailable)
            assertEquals(key, code, sdk.state.value.error!!.code)
            sdk.destroy()
        }
    }

    /**
     * An unknown key fails with AUTH and INVALID_PUBLIC_KEY, and a valid key without a user fails
     * with VALIDATION and INVALID_RESPONSE. Each error reaches the listener exactly once.
     */
    @Test fun errorsEndFailedAndReachTheListener() {
        for ((key, user, expected) in listOf(
            Triple("sk_live_unknown", ChatUser(customerName = "Ada"), ErrorType.AUTH to "INVALID_PUBLIC_KEY"),
            Triple("sk_live_demo", null, ErrorType.VALIDATION to "INVALID_RESPONSE"),
        )) {
            val sdk = newChat(apiKey = key, user = user)
            val errors = CopyOnWriteArrayList<LiveAndAiChatError>()
            sdk.addListener(object : LiveAndAiChat.Listener {
                override fun onError(error: LiveAndAiChatError) { errors += error }
            })
            sdk.initialize()
            sdk.awaitSettled()
            assertEquals(ChatSdkLifecycle.FAILED, sdk.lifecycle.value)
            assertEquals(expected.second, sdk.state.value.error!!.code)
            assertEquals(expected.first, errors.single().type)
            sdk.destroy()
        }
    }

    @Test fun bootstrapChoosesTheWebSocketTransport() {
        // The bootstrap is not awaited: it picks the transport when it is in before the transport
        // starts, which this waits to see.
        repeat(10) {
            ShadowLog.clear()
            val sdk = newChat(apiKey = "sk_live_ws")
            sdk.initialize()
            sdk.awaitSettled()
            waitFor("CONNECTED") { sdk.connectionState.value == ConnectionState.CONNECTED }
            sdk.destroy()
            val logs = ShadowLog.getLogs().map { it.msg }
            // indexOfFirst gives -1 when the bootstrap line is absent, and the range starts at 0.
            // So only a run where the bootstrap response was logged before the first transport
            // start decides the test, and then the mode must be WS.
            val bootstrapAt = logs.indexOfFirst { it.startsWith("← GetLiveChatBootstrap · HTTP 200") }
            val transport = logs.first { it.startsWith("connectTransport · mode=") }
            if (bootstrapAt in 0 until logs.indexOf(transport)) return assertTrue(transport, transport.startsWith("connectTransport · mode=WS"))
        }
        error("the bootstrap never came in before the transport started")
    }

    /**
     * The first instance saves a conversation and Agent adds an agent message to it. A second
     * instance with the same email resumes that id and loads the message. setUser persists the new
     * name, email and id. A third instance with another email gets a different conversation.
     */
    @Test fun savedSessionResumesUntilTheIdentityChanges() {
        val email = "ada.${UUID.randomUUID()}@example.com"
        val first = started(email)
        val id = first.conversationId()
        Agent.say(id, "We shipped it")
        first.destroy()

        val again = started(email)
        assertEquals(id, again.conversationId())
        assertEquals("We shipped it", again.messages.value.single { it.type == MessageType.AGENT }.content)
        again.setUser(ChatUser(customerName = "Ada L", customerId = "42", customerEmail = "ada.l@example.com"))
        val saved = SessionManager(ApplicationProvider.getApplicationContext<Application>())
        assertEquals(listOf("Ada L", "ada.l@example.com", "42"), listOf(saved.customerName, saved.customerEmail, saved.customerId))
        again.destroy()

        val other = started("someone.else@example.com")
        assertNotEquals(id, other.conversationId())
        other.destroy()
    }

    /**
     * A user with only a name resumes the saved conversation. After the saved id is replaced by
     * one the server does not know, init still reaches READY on a new conversation, and that new
     * id is written back to the store.
     */
    @Test fun aNameOnlyUserResumesAndAnUnknownSavedConversationStartsFresh() {
        val first = started("ada.${UUID.randomUUID()}@example.com")
        val id = first.conversationId()
        first.destroy()
        val nameOnly = newChat(user = ChatUser(customerName = "Ada")).apply { initialize(); awaitSettled() }
        assertEquals(id, nameOnly.conversationId())
        nameOnly.destroy()

        val saved = SessionManager(ApplicationProvider.getApplicationContext<Application>())
        saved.conversationId = "purged"
        val fresh = newChat(user = ChatUser(customerName = "Ada")).apply { initialize(); awaitSettled() }
        assertEquals(ChatSdkLifecycle.READY, fresh.lifecycle.value)
        assertNotEquals("purged", fresh.conversationId())
        assertEquals(fresh.conversationId(), saved.conversationId)
        fresh.destroy()
    }

    @Test fun sendToAClosedConversationReinitsAndResendsOnce() {
        val email = "closed.${UUID.randomUUID()}@example.com"
        // The conversation is ended only after the first instance is destroyed, so the second
        // instance resumes an id that is already closed.
        val first = started(email)
        val closedId = first.conversationId()
        first.destroy()
        Agent.end(closedId)

        val sdk = started(email)
        assertEquals(closedId, sdk.conversationId())
        // Three sends fail on the closed conversation at about the same time: one init, one fresh conversation for all.
        val lifecycles = CopyOnWriteArrayList<ChatSdkLifecycle>()
        // The Unconfined collector records each lifecycle value as it is emitted, which lets the
        // INITIALIZING count below show a single re-init.
        sdk.lifecycle.onEach { lifecycles += it }.launchIn(CoroutineScope(Dispatchers.Unconfined))
        val sent = listOf("Still there?", "Hello?", "Anyone?")
        sent.forEach(sdk::sendMessage)
        waitFor("the fresh conversation") {
            sdk.conversation.value?.id != closedId && sent.all { c -> sdk.messages.value.any { it.content == c && it.seq != null } }
        }
        val fresh = Agent.conversation("sk_live_demo", sdk.conversationId())["messages"]!!.jsonArray
        // Each message is stored there once.
        assertEquals(sent.sorted(), fresh.map { it.jsonObject["content"]!!.jsonPrimitive.content }.filter { it in sent }.sorted())
        // None of the three messages landed in the closed conversation, and the email has exactly
        // two conversations: the closed one and the fresh one.
        assertTrue(Agent.conversation("sk_live_demo", closedId)["messages"]!!.jsonArray.isEmpty())
        assertEquals(2, Agent.conversations("sk_live_demo").count { it["customerEmail"]?.jsonPrimitive?.content == email })
        assertEquals(1, lifecycles.count { it == ChatSdkLifecycle.INITIALIZING })
        sdk.destroy()
    }
}
