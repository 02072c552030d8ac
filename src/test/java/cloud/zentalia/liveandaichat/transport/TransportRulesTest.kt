package cloud.zentalia.liveandaichat.transport

import cloud.zentalia.liveandaichat.Agent
import cloud.zentalia.liveandaichat.ErrorType
import cloud.zentalia.liveandaichat.LiveAndAiChatConfig
import cloud.zentalia.liveandaichat.LiveAndAiChatError
import cloud.zentalia.liveandaichat.model.ReconnectPolicy
import java.io.IOException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** GqlClient's mapping of answers to ErrorType, Backoff's bounds, and the end of a subscription. */
@RunWith(RobolectricTestRunner::class)
class TransportRulesTest {
    /** Every call answers HTTP [status] with [body]; a null body fails the call with an IOException. */
    private fun execute(status: Int, body: String?): JsonElement = runBlocking {
        // The interceptor returns a built Response without calling proceed, so no socket opens.
        // The IOException it throws for a null body fails the call like a dropped connection.
        val http = OkHttpClient.Builder().addInterceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(status).message("")
                .body((body ?: throw IOException("connection reset")).toResponseBody("application/json".toMediaType())).build()
        }.build()
        GqlClient("https://service.chatvendor.example/service", "sk_live_demo", http, Json).execute("query GetX { x }")
    }

    private fun failure(status: Int, body: String?): LiveAndAiChatError =
        runCatching { execute(status, body) }.exceptionOrNull() as LiveAndAiChatError

    private fun errors(code: String?, closed: String = "false") =
        """{"errors":[{"message":"It failed","extensions":{${code?.let { "\"code\":\"$it\"," } ?: ""}"conversationClosed":"$closed"}}]}"""

    private fun LiveAndAiChatError.summary() = listOf(type, recoverable, message)

    @Test fun graphqlErrorCodesDecideTheTypeBeforeTheStatus() {
        // When errors are present, their code sets the type whatever the status: BAD_USER_INPUT on
        // a 500 is still VALIDATION, and a missing code means NETWORK.
        assertEquals(listOf(ErrorType.AUTH, false, "It failed"), failure(401, errors("UNAUTHENTICATED")).summary())
        assertEquals(listOf(ErrorType.VALIDATION, true, "It failed"), failure(500, errors("BAD_USER_INPUT")).summary())
        assertEquals(listOf(ErrorType.SYSTEM, true, "It failed"), failure(503, errors("SERVICE_UNAVAILABLE")).summary())
        assertEquals(listOf(ErrorType.NETWORK, true, "It failed"), failure(200, errors(null)).summary())
        val closed = failure(200, errors("CONVERSATION_CLOSED", closed = "TRUE"))
        assertEquals("CONVERSATION_CLOSED", closed.code)
        assertTrue(closed.conversationClosed)
    }

    @Test fun withoutGraphqlErrorsTheStatusAndBodyDecide() {
        // With no errors, the status decides: 403 is AUTH and not recoverable, 503 is SYSTEM and
        // 404 is NETWORK, each with the message HTTP and the code.
        assertEquals(listOf(ErrorType.AUTH, false, "HTTP 403"), failure(403, "{}").summary())
        assertEquals(listOf(ErrorType.SYSTEM, true, "HTTP 503"), failure(503, """{"errors":[]}""").summary())
        assertEquals(listOf(ErrorType.NETWORK, true, "HTTP 404"), failure(404, "{}").summary())
        assertEquals(listOf(ErrorType.SYSTEM, true, "Empty response (HTTP 502)"), failure(502, " ").summary())
        assertEquals(listOf(ErrorType.NETWORK, false, "Empty response (HTTP 401)"), failure(401, "").summary())
        assertEquals(listOf(ErrorType.SYSTEM, true, "Malformed JSON from server"), failure(200, """{"data":""").summary())
        assertEquals(listOf(ErrorType.SYSTEM, true, "Unexpected response shape"), failure(200, "[]").summary())
        assertEquals(listOf(ErrorType.SYSTEM, true, "Response missing data field"), failure(200, "{}").summary())
        // The IOException thrown by the interceptor is expected as a recoverable NETWORK error
        // carrying its message, and an explicit null data is a success that returns JsonNull.
        assertEquals(listOf(ErrorType.NETWORK, true, "connection reset"), failure(200, null).summary())
        assertEquals(JsonNull, execute(200, """{"data":null}"""))
    }

    @Test fun backoffDoublesUpToTheCapAndKeepsHalfToAllOfIt() {
        fun random(value: Double) = object : Random() {
            override fun nextBits(bitCount: Int) = 0
            override fun nextDouble() = value
        }
        val policy = ReconnectPolicy(initialDelayMs = 500, maxDelayMs = 30_000)
        // Attempt 0 has a 500 ms base, and the jitter keeps half to all of it: 0.0 gives 250 and
        // 1.0 gives 500.
        assertEquals(listOf(250L, 500L), listOf(0.0, 1.0).map { Backoff.delayFor(policy, 0, random(it)) })
        // Attempt 3 gives 500 × 2³ = 4,000 ms, which is still under the 30,000 cap.
        assertEquals(4_000L, Backoff.delayFor(policy, 3, random(1.0)))
        // A huge attempt must still give the cap of 30,000, with 15,000 at the low end.
        assertEquals(listOf(15_000L, 30_000L), listOf(0.0, 1.0).map { Backoff.delayFor(policy, 64, random(it)) })
    }

    @Test fun aSubscriptionTheServerRejectsEndsItsFlow() = runBlocking {
        Agent.awaitServer()
        val client = WsSubscriptionClient(LiveAndAiChatConfig(apiKey = "sk_live_ws").wsEndpoint, "sk_live_ws", OkHttpClient(), Json)
        // UNDISPATCHED starts collecting the flow at once on this thread, so collection begins
        // before start() is called.
        val events = async(start = CoroutineStart.UNDISPATCHED) { client.subscribe(SubscriptionRequest("subscription Nope { csNope { at } }")).toList() }
        client.start()
        assertTrue(withTimeout(10_000) { events.await() }.isEmpty())
        client.stop()
    }
}
