/*
 * Sends GraphQL operations as JSON POST requests over OkHttp and returns the response's "data"
 * element. execute builds the body and suspends on the enqueued call through the Call.await
 * bridge. It then checks the response in a fixed order: blank body, malformed JSON, non-object
 * shape, GraphQL errors array, non-2xx status, missing data. Because the errors array is checked
 * before the HTTP status, a code in the body decides the error type over the status mapping.
 * Private helpers derive a log label from the query text and shorten bodies for logging.
 */
package cloud.zentalia.liveandaichat.transport

import android.util.Log
import cloud.zentalia.liveandaichat.ErrorType
import cloud.zentalia.liveandaichat.LiveAndAiChatError
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * GraphQL HTTP client. Every call throws [LiveAndAiChatError] on failure.
 */
internal class GqlClient(
    private val endpoint: String,
    private val apiKey: String,
    private val httpClient: OkHttpClient,
    private val json: Json,
) {
    private val mediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Runs on Dispatchers.IO and returns the top-level "data" value as is.
     */
    suspend fun execute(query: String, variables: JsonObject? = null, operationName: String? = null): JsonElement =
        withContext(Dispatchers.IO) {
            // The label only feeds log lines. For example, "query GetChat { … }" with no
            // operationName logs as GetChat, and shorthand "{ … }" logs as anonymous.
            val opLabel = operationName ?: extractOperationName(query) ?: "anonymous"
            val body = buildJsonObject {
                put("query", query)
                // Null variables or operationName are left out of the body instead of being sent
                // as JSON null.
                if (variables != null) put("variables", variables)
                if (operationName != null) put("operationName", operationName)
            }
            Log.d(TAG, "→ $opLabel · POST $endpoint")
            val request = Request.Builder()
                .url(endpoint)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .addHeader("x-api-key", apiKey)
                .post(body.toString().toRequestBody(mediaType))
                .build()

            // Only LiveAndAiChatError from await is caught here, to log it before rethrowing; any
            // other exception passes through without this log line.
            val response =
                try {
                    httpClient.newCall(request).await()
                } catch (e: LiveAndAiChatError) {
                    Log.e(TAG, "✗ $opLabel · network error: ${e.message}", e.cause)
                    throw e
                }
            // use closes the response on every path, including each throw below.
            response.use { resp ->
                val text = resp.body?.string().orEmpty()
                Log.d(TAG, "← $opLabel · HTTP ${resp.code} (${text.length} bytes)")
                // A blank body maps 5xx to SYSTEM and anything else, even 200, to NETWORK.
                // Example: an empty 503 is a recoverable SYSTEM error, while an empty 401 is a
                // non-recoverable NETWORK error.
                if (text.isBlank()) {
                    Log.e(TAG, "✗ $opLabel · empty response (HTTP ${resp.code})")
                    throw LiveAndAiChatError(
                        type = if (resp.code in 500..599) ErrorType.SYSTEM else ErrorType.NETWORK,
                        message = "Empty response (HTTP ${resp.code})",
                        recoverable = resp.code != 401 && resp.code != 403
                    )
                }
                val element =
                    try {
                        json.parseToJsonElement(text)
                    } catch (e: Exception) {
                        Log.e(TAG, "✗ $opLabel · malformed JSON: ${truncate(text)}", e)
                        throw LiveAndAiChatError(
                            type = ErrorType.SYSTEM,
                            message = "Malformed JSON from server",
                            recoverable = true,
                            cause = e
                        )
                    }
                // Valid JSON whose top level is an array or a primitive is rejected here.
                val obj = element as? JsonObject
                    ?: run {
                        Log.e(TAG, "✗ $opLabel · unexpected shape: ${truncate(text)}")
                        throw LiveAndAiChatError(ErrorType.SYSTEM, "Unexpected response shape", recoverable = true)
                    }
                // An empty errors array counts as no errors, and only the first entry's message
                // and extensions are used.
                val gqlErrors = (obj["errors"] as? JsonArray)?.takeIf { it.isNotEmpty() }
                if (gqlErrors != null) {
                    val first = gqlErrors.first().jsonObject
                    val extensions = first["extensions"]?.jsonObject
                    val code = extensions?.get("code")?.jsonPrimitive?.contentOrNullSafe()
                    // Matching on content accepts both the boolean true and the string "true", in
                    // any case; an absent flag means false.
                    val conversationClosed = extensions?.get("conversationClosed")?.jsonPrimitive?.contentOrNullSafe()
                        ?.equals("true", ignoreCase = true) ?: false
                    val msg = first["message"]?.jsonPrimitive?.contentOrNullSafe() ?: "GraphQL error"
                    Log.e(TAG, "✗ $opLabel · GraphQL error code=$code msg=\"$msg\" closed=$conversationClosed body=${truncate(text)}")
                    // Unknown or missing codes fall back to the HTTP status. Example: code
                    // NOT_FOUND on HTTP 200 becomes NETWORK, and on HTTP 502 becomes SYSTEM.
                    val type = when (code) {
                        "UNAUTHENTICATED" -> ErrorType.AUTH
                        "FORBIDDEN" -> ErrorType.AUTH
                        "BAD_USER_INPUT" -> ErrorType.VALIDATION
                        "VALIDATION_ERROR" -> ErrorType.VALIDATION
                        "INTERNAL_SERVER_ERROR" -> ErrorType.SYSTEM
                        else -> if (resp.code in 500..599) ErrorType.SYSTEM else ErrorType.NETWORK
                    }
                    // Only AUTH errors are marked non-recoverable on this path; the raw code and
                    // the closed flag travel with the error for callers.
                    throw LiveAndAiChatError(
                        type = type,
                        message = msg,
                        recoverable = type != ErrorType.AUTH,
                        code = code,
                        conversationClosed = conversationClosed
                    )
                }
                // Reached only when the body parsed as an object without GraphQL errors but the
                // status is outside 2xx.
                if (!resp.isSuccessful) {
                    Log.e(TAG, "✗ $opLabel · HTTP ${resp.code} body=${truncate(text)}")
                    val type = when {
                        resp.code == 401 || resp.code == 403 -> ErrorType.AUTH
                        resp.code in 500..599 -> ErrorType.SYSTEM
                        else -> ErrorType.NETWORK
                    }
                    throw LiveAndAiChatError(type, "HTTP ${resp.code}", recoverable = resp.code != 401 && resp.code != 403)
                }
                // obj["data"] is Kotlin null only when the key is absent; an explicit JSON null
                // passes through and is returned as JsonNull.
                val data = obj["data"]
                    ?: run {
                        Log.e(TAG, "✗ $opLabel · missing data field body=${truncate(text)}")
                        throw LiveAndAiChatError(ErrorType.SYSTEM, "Response missing data field", recoverable = true)
                    }
                data
            }
        }

    /**
     * Takes the name after the first operation keyword found anywhere in the text.
     */
    private fun extractOperationName(query: String): String? {
        // Match `query Foo` / `mutation Foo` / `subscription Foo`.
        val regex = Regex("\\b(query|mutation|subscription)\\s+(\\w+)")
        return regex.find(query)?.groupValues?.get(2)
    }

    /**
     * Example: a 1000-character body logs as its first 600 characters followed by "…(+400)".
     */
    private fun truncate(s: String, max: Int = 600): String =
        if (s.length <= max) s else s.substring(0, max) + "…(+${s.length - max})"

    /**
     * Bridges OkHttp's callback API to a coroutine, so the calling coroutine suspends rather than
     * blocking a thread while the request runs.
     */
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { runCatching { cancel() } }
        enqueue(
            object : Callback {
                // Every transport IOException becomes a recoverable NETWORK error, with the
                // original kept as the cause.
                override fun onFailure(call: Call, e: IOException) {
                    cont.resumeWithException(
                        LiveAndAiChatError(
                            type = ErrorType.NETWORK,
                            message = e.message ?: "Network error",
                            recoverable = true,
                            cause = e
                        )
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    // A response that arrives after cancellation is closed instead of delivered,
                    // so its connection is released.
                    if (cont.isActive) cont.resume(response) else response.close()
                }
            }
        )
    }

    private companion object {
        const val TAG = "LiveAndAiChat/GQL"
    }
}

/**
 * Returns the primitive's content, or null if reading it throws.
 */
internal fun JsonPrimitive.contentOrNullSafe(): String? = runCatching { content }.getOrNull()

/**
 * Builds the JsonObject that callers pass as variables to execute.
 */
internal fun buildVariables(block: JsonObjectBuilder.() -> Unit): JsonObject = buildJsonObject(block)
