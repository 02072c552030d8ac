package cloud.zentalia.liveandaichat

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import cloud.zentalia.liveandaichat.model.TransportMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.shadows.ShadowLooper

/** The agent's side of the stand-in chat server, through its console (stubs/chat-server/src/Console.kt). */
object Agent {
    private const val BASE = "https://service.chatvendor.example/console"
    private val http = OkHttpClient()

    fun awaitServer() {
        // It makes up to 120 tries, 250 ms apart, which is about 30 seconds; a refused connection
        // counts as not up instead of throwing.
        repeat(120) {
            val up = runCatching { http.newCall(Request.Builder().url("$BASE/health").build()).execute().use { it.isSuccessful } }
            if (up.getOrDefault(false)) return
            Thread.sleep(250)
        }
        error("the stand-in chat server is not up")
    }

    fun conversations(apiKey: String): List<JsonObject> {
        val body = http.newCall(Request.Builder().url("$BASE/conversations?apiKey=$apiKey").build()).execute().use { it.body!!.string() }
        return Json.parseToJsonElement(body).jsonArray.map { it.jsonObject }
    }

    /**
     * It fetches the whole list on each call, and single throws unless exactly one conversation
     * has this id.
     */
    fun conversation(apiKey: String, id: String): JsonObject = conversations(apiKey).single { it["id"]!!.jsonPrimitive.content == id }

    fun accept(id: String, agentName: String = "Grace") = post("/conversations/$id/accept", """{"agentName":"$agentName"}""")
    fun say(id: String, content: String) = post("/conversations/$id/messages", """{"content":"$content"}""")
    fun typing(id: String, isTyping: Boolean) = post("/conversations/$id/typing", """{"isTyping":$isTyping}""")
    fun end(id: String, status: String = "CLOSED") = post("/conversations/$id/end", """{"status":"$status"}""")
    fun agentsOnline(apiKey: String, online: Int) = post("/orgs/$apiKey/agents", """{"online":$online}""")
    fun outage(ms: Long) = post("/outage", """{"ms":$ms}""")

    private fun post(path: String, body: String) {
        val req = Request.Builder().url(BASE + path).post(body.toRequestBody("application/json".toMediaType())).build()
        val answer = http.newCall(req).execute().use { it.body!!.string() }
        check(answer.contains("\"ok\":true")) { "console $path: $answer" }
    }
}

/** Polls until [condition] holds, letting the main looper run in between. */
fun waitFor(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // The deadline is checked only while the condition is false, so a condition that is
        // already true returns at once.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Idling lets work that the SDK posted to the main looper run between polls.
        ShadowLooper.idleMainLooper()
        Thread.sleep(50)
    }
}

/** Builds the SDK as a host app would, once the stand-in is up. */
fun newChat(
    apiKey: String = "sk_live_demo",
    transport: TransportMode? = null,
    user: ChatUser? = ChatUser(customerName = "Ada", customerEmail = "ada@example.com"),
): LiveAndAiChat {
    Agent.awaitServer()
    val builder = LiveAndAiChat.Builder(ApplicationProvider.getApplicationContext<Application>())
        .config(LiveAndAiChatConfig(apiKey = apiKey, transport = transport))
    user?.let { builder.user(it) }
    return builder.build()
}

/**
 * This throws until the SDK holds a conversation, so call it only after initialize has produced
 * one.
 */
fun LiveAndAiChat.conversationId(): String = conversation.value!!.id

/** READY comes as the subscriptions are sent; one agent typing round trip shows they are live. */
fun LiveAndAiChat.awaitLiveSubscriptions() {
    // Typing is resent on every poll, 100 ms apart, until a live subscription delivers it to
    // agentTyping.
    waitFor("the subscriptions") { Agent.typing(conversationId(), true); Thread.sleep(100); agentTyping.value }
    // Clearing the indicator again leaves agentTyping false for whatever the test checks next.
    Agent.typing(conversationId(), false)
    waitFor("the typing stop") { !agentTyping.value }
}
