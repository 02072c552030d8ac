// A stand-in for the vendor's chat server, which cannot be had here. It serves the GraphQL
// operations, the SSE and graphql-transport-ws subscription streams and the file uploads that the
// SDK uses, and keeps its own state in memory: conversations, messages with a rising seq,
// assignments, an event log for replay and agent availability per org. A plain AI answers the
// customer while no agent has the conversation, and an agent console (Console.kt) plays the agent's
// side. Org configs come per API key from orgs.json.
package chatserver

import java.io.File
import java.net.URLEncoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** One org, as orgs.json gives it per API key. */
class Org(val id: String, val config: JsonElement, val bootstrap: JsonObject, var agentsOnline: Int)

/** An open event stream (an SSE token or a WebSocket session) and the operations subscribed on it. */
abstract class Stream(val apiKey: String) {
    class Sub(val id: String, val field: Field, val variables: JsonObject)
    val subs = ConcurrentHashMap<String, Sub>()
    abstract fun next(opId: String, data: JsonObject)
    abstract fun close()
}

class Conversation(val id: String, val apiKey: String, val customerName: String, val customerEmail: String?) {
    var status = "BOT_ACTIVE"
    var agentId: String? = null
    var agentName: String? = null
    var assignment: JsonObject? = null
    var customerTyping = false
    var seq = 0L
    val messages = mutableListOf<JsonObject>()
    val events = ArrayDeque<JsonObject>()
    val createdAt = now()
    var updatedAt = createdAt

    fun json() = buildJsonObject {
        put("id", id); put("status", status)
        agentId?.let { put("assignedAgentId", it) }
        agentName?.let { put("assignedAgentName", it) }
        put("customerName", customerName)
        customerEmail?.let { put("customerEmail", it) }
        put("createdAt", createdAt); put("updatedAt", updatedAt)
    }
}

fun now(): String = Instant.now().toString()

class ChatServer(val orgs: Map<String, Org>, val publicUrl: String) {
    private val conversations = mutableMapOf<String, Conversation>()
    private class Upload(val name: String, val mimeType: String, val size: Long) { var bytes: ByteArray? = null }
    private val uploads = mutableMapOf<String, Upload>()
    val streams = CopyOnWriteArrayList<Stream>()
    private val ids = AtomicLong()
    private val heartbeatSeq = AtomicLong()

    /** Until this time (epoch ms) the server is down for the SDK: every call and stream gets a 503. */
    @Volatile var downUntil = 0L

    fun org(apiKey: String?): Org =
        orgs[apiKey] ?: throw GqlError("UNAUTHENTICATED", "Unknown API key")

    // ─── GraphQL over HTTP ────────────────────────────────────────────

    /** Runs one query or mutation and returns its `data` object. */
    @Synchronized
    fun execute(apiKey: String, query: String, variables: JsonObject): JsonObject {
        val org = org(apiKey)
        val op = parseOperation(query)
        if (op.type == "subscription") throw GqlError("BAD_USER_INPUT", "Subscriptions are served on /graphql/stream and /graphql/ws")
        // A variable the request leaves out becomes JsonNull here, even when the document declares
        // a default for it, because parseOperation skips the variable definitions; a GraphQL
        // server would use the declared default instead.
        val args = op.root.args.mapValues { (_, v) -> variables[v] ?: JsonNull }
        fun str(name: String) = (args[name] as? JsonPrimitive)?.contentOrNull
        fun required(name: String) = str(name)?.takeIf { it.isNotBlank() } ?: throw GqlError("BAD_USER_INPUT", "$name is required")
        val result: JsonElement = when (op.root.name) {
            "getCsConfig" -> org.config
            "getCsOrgAvailability" -> availability(org)
            "getLiveChatBootstrap" -> JsonObject(org.bootstrap + ("serverTime" to JsonPrimitive(now())))
            "initCsAiChat" -> initChat(apiKey, args["input"] as? JsonObject ?: throw GqlError("BAD_USER_INPUT", "input is required"))
            "getCsConversationState" -> conversations[required("conversationId")]?.takeIf { it.apiKey == apiKey }
                ?.let { c -> buildJsonObject { put("conversation", c.json()); put("assignment", c.assignment ?: JsonNull) } } ?: JsonNull
            "getCsMessages" -> conversation(required("conversationId"), apiKey).messages
                .takeLast((args["limit"] as? JsonPrimitive)?.int ?: 50).let(::JsonArray)
            "sendCsCustomerMessage" -> sendCustomerMessage(apiKey, required("conversationId"), str("content").orEmpty(), str("clientId"), args["attachments"] as? JsonArray ?: JsonArray(emptyList()))
            "requestCsHandoff" -> requestHandoff(conversation(required("conversationId"), apiKey), str("reason"))
            "sendCsTypingStart", "sendCsTypingStop" -> conversation(required("conversationId"), apiKey).let { c ->
                c.customerTyping = op.root.name == "sendCsTypingStart"
                publish(c.apiKey, "csTypingIndicator", c.id, typing(c, c.customerTyping, str("userName") ?: c.customerName, "customer"))
                JsonPrimitive(true)
            }
            "getCsEventsSince" -> eventsSince(conversation(required("conversationId"), apiKey), (args["sinceSeq"] as? JsonPrimitive)?.longOrNull ?: 0L, (args["limit"] as? JsonPrimitive)?.int ?: 100)
            "requestPresignedUpload" -> presign(args["files"] as? JsonArray ?: throw GqlError("BAD_USER_INPUT", "files is required"))
            "confirmFileUpload" -> confirmUpload(required("fileId"))
            else -> throw GqlError("BAD_USER_INPUT", "Unknown field ${op.root.name}")
        }
        // The result keeps only those selected fields that the value actually holds, so a selected
        // field missing from the stored JSON is dropped from the response; a GraphQL server
        // answers every selected field and gives null where there is no value.
        return buildJsonObject { put(op.root.name, project(result, op.root.selection)) }
    }

    /** The conversation with this id, of this key's org when one is given (the console gives none). */
    private fun conversation(id: String, apiKey: String? = null): Conversation =
        conversations[id]?.takeIf { apiKey == null || it.apiKey == apiKey } ?: throw GqlError("BAD_USER_INPUT", "Conversation $id not found")

    private fun availability(org: Org) = buildJsonObject {
        put("type", "AVAILABILITY"); put("orgId", org.id)
        put("anyOnline", org.agentsOnline > 0); put("agentsOnline", org.agentsOnline); put("updatedAt", now())
    }

    private fun initChat(apiKey: String, input: JsonObject): JsonObject {
        val name = input["customerName"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: throw GqlError("BAD_USER_INPUT", "customerName is required")
        val c = Conversation("conv_" + UUID.randomUUID().toString().replace("-", ""), apiKey, name, input["customerEmail"]?.jsonPrimitive?.contentOrNull)
        conversations[c.id] = c
        input["initialMessage"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }?.let { text ->
            customerSays(c, text, null, JsonArray(emptyList()))
        }
        return buildJsonObject {
            put("success", true); put("conversationId", c.id); put("conversation", c.json())
            put("assignment", JsonNull); put("messages", JsonArray(c.messages))
        }
    }

    private fun sendCustomerMessage(apiKey: String, conversationId: String, content: String, clientId: String?, attachments: JsonArray): JsonObject {
        val c = conversation(conversationId, apiKey)
        if (c.status == "CLOSED" || c.status == "RESOLVED") {
            throw GqlError("CONVERSATION_CLOSED", "Conversation $conversationId is ${c.status.lowercase()}", conversationClosed = true)
        }
        if (content.isBlank() && attachments.isEmpty()) throw GqlError("BAD_USER_INPUT", "content or attachments are required")
        attachments.forEach { a ->
            val o = a as? JsonObject
            if (o == null || listOf("url", "name", "type").any { o[it]?.jsonPrimitive?.contentOrNull.isNullOrBlank() }) {
                throw GqlError("BAD_USER_INPUT", "each attachment needs url, name, type and size")
            }
        }
        // A resend with a known clientId is answered with the message already stored.
        val existing = clientId?.let { id -> c.messages.firstOrNull { it["clientId"]?.jsonPrimitive?.contentOrNull == id } }
        val (customer, ai) = if (existing != null) existing to null else customerSays(c, content, clientId, attachments)
        return buildJsonObject {
            put("success", true); put("customerMessage", customer); put("aiResponse", ai ?: JsonNull)
            put("handoffRequested", false); put("assignment", c.assignment ?: JsonNull)
        }
    }

    /** Stores the customer's message and, while no agent has the conversation, the AI's answer. */
    private fun customerSays(c: Conversation, text: String, clientId: String?, attachments: JsonArray): Pair<JsonObject, JsonObject?> {
        val sender = buildJsonObject { put("senderId", "customer"); put("senderName", c.customerName); c.customerEmail?.let { put("senderEmail", it) } }
        val customer = addMessage(c, "CUSTOMER", text, sender, clientId, attachments)
        if (c.agentId != null) return customer to null
        val ai = addMessage(c, "AI", aiAnswer(text, attachments), buildJsonObject { put("senderId", "ai"); put("senderName", "Assistant") }, null, JsonArray(emptyList()))
        return customer to ai
    }

    /** The stand-in AI: an answer computed from what the customer wrote and attached. */
    private fun aiAnswer(text: String, attachments: JsonArray): String {
        val words = text.split(Regex("\\s+")).filter { it.isNotBlank() }
        val files = attachments.mapNotNull { it.jsonObject["name"]?.jsonPrimitive?.contentOrNull }
        return buildString {
            if (words.isNotEmpty()) append("You wrote ${words.size} word${if (words.size == 1) "" else "s"}: \"${words.joinToString(" ")}\".")
            if (files.isNotEmpty()) append(if (isEmpty()) "" else " ").append("I received ${files.joinToString(", ")}.")
            append(" Ask for an agent if you would like a person to help.")
        }
    }

    fun addMessage(c: Conversation, type: String, content: String, sender: JsonObject, clientId: String?, attachments: JsonArray): JsonObject {
        val seq = ++c.seq
        val message = buildJsonObject {
            put("id", "msg_${ids.incrementAndGet()}"); put("conversationId", c.id); put("seq", seq)
            clientId?.let { put("clientId", it) }
            put("content", content); put("type", type); put("status", "SENT")
            put("sender", sender); put("attachments", attachments); put("sentAt", now())
        }
        c.messages += message
        log(c, seq, "MESSAGE", message)
        publish(c.apiKey, "csMessageReceived", c.id, JsonObject(message + ("totalMessages" to JsonPrimitive(c.messages.size))))
        return message
    }

    private fun requestHandoff(c: Conversation, reason: String?): JsonObject {
        if (c.assignment == null || c.agentId == null) {
            val org = org(c.apiKey)
            c.assignment = buildJsonObject {
                put("id", "asg_${ids.incrementAndGet()}"); put("conversationId", c.id); put("status", "PENDING")
                put("queuePosition", 1); put("estimatedWaitTime", if (org.agentsOnline > 0) 60 else 600)
                put("source", "CUSTOMER"); reason?.let { put("handoffReason", it) }; put("requestedAt", now())
            }
            c.status = "WAITING"
            updated(c)
        }
        return buildJsonObject {
            put("success", true); put("message", "An agent will join shortly"); put("assignment", c.assignment!!)
        }
    }

    private fun eventsSince(c: Conversation, since: Long, limit: Int): JsonObject {
        val after = c.events.filter { it["seq"]!!.jsonPrimitive.longOrNull!! > since }
        // Incomplete when the log no longer reaches back to `since`, or holds more than `limit`.
        val oldest = c.events.firstOrNull()?.get("seq")?.jsonPrimitive?.longOrNull ?: (c.seq + 1)
        val complete = oldest <= since + 1 && after.size <= limit
        return buildJsonObject {
            put("conversationId", c.id); put("latestSeq", c.seq); put("complete", complete)
            put("events", JsonArray(after.take(limit)))
        }
    }

    private fun presign(files: JsonArray): JsonArray = buildJsonArray {
        files.forEach { f ->
            val o = f.jsonObject
            val name = o["originalName"]?.jsonPrimitive?.contentOrNull ?: throw GqlError("BAD_USER_INPUT", "originalName is required")
            val mime = o["mimeType"]?.jsonPrimitive?.contentOrNull ?: throw GqlError("BAD_USER_INPUT", "mimeType is required")
            val size = o["size"]?.jsonPrimitive?.longOrNull ?: throw GqlError("BAD_USER_INPUT", "size is required")
            if (size > MAX_UPLOAD_BYTES) throw GqlError("BAD_USER_INPUT", "File exceeds 25 MB")
            val id = "file_" + UUID.randomUUID().toString().replace("-", "")
            uploads[id] = Upload(name, mime, size)
            add(buildJsonObject { put("fileId", id); put("uploadUrl", "$publicUrl/uploads/$id") })
        }
    }

    private fun confirmUpload(fileId: String): JsonObject {
        val u = uploads[fileId] ?: throw GqlError("BAD_USER_INPUT", "Unknown file $fileId")
        if (u.bytes == null) throw GqlError("BAD_USER_INPUT", "File $fileId was not uploaded")
        return buildJsonObject { put("fileId", fileId); put("publicUrl", "$publicUrl/files/$fileId/${URLEncoder.encode(u.name, "UTF-8")}") }
    }

    /** The PUT to a presigned URL. False for an unknown id or a size other than the one presigned. */
    @Synchronized
    fun storeUpload(fileId: String, bytes: ByteArray): Boolean {
        val u = uploads[fileId] ?: return false
        if (bytes.size.toLong() != u.size) return false
        u.bytes = bytes
        return true
    }

    @Synchronized
    fun file(fileId: String): Pair<String, ByteArray>? = uploads[fileId]?.let { u -> u.bytes?.let { u.mimeType to it } }

    // ─── Events ───────────────────────────────────────────────────────

    private fun log(c: Conversation, seq: Long, type: String, payload: JsonObject) {
        c.events.addLast(buildJsonObject { put("seq", seq); put("type", type); put("at", now()); put("payload", payload) })
        while (c.events.size > MAX_EVENTS) c.events.removeFirst()
    }

    /** Logs and publishes a change of the conversation and of its assignment. */
    fun updated(c: Conversation) {
        c.updatedAt = now()
        log(c, ++c.seq, "CONVERSATION_UPDATED", c.json())
        publish(c.apiKey, "csConversationUpdated", c.id, c.json())
        c.assignment?.let {
            log(c, ++c.seq, "ASSIGNMENT_UPDATED", it)
            publish(c.apiKey, "csAssignmentUpdated", c.id, it)
        }
    }

    fun typing(c: Conversation, isTyping: Boolean, userName: String, userType: String) = buildJsonObject {
        put("conversationId", c.id); put("isTyping", isTyping); put("userName", userName); put("userType", userType)
    }

    /** Sends `payload` to every subscription of this key on `field`, for this conversation if one is given. */
    fun publish(apiKey: String?, field: String, conversationId: String?, payload: JsonObject) {
        for (s in streams) {
            if (apiKey != null && s.apiKey != apiKey) continue
            for (sub in s.subs.values) {
                if (sub.field.name != field) continue
                val wanted = sub.field.args["conversationId"]?.let { sub.variables[it]?.jsonPrimitive?.contentOrNull }
                if (conversationId != null && wanted != conversationId) continue
                s.next(sub.id, buildJsonObject { put(field, project(payload, sub.field.selection)) })
            }
        }
    }

    /** Registers a subscription operation on a stream. */
    fun subscribe(stream: Stream, opId: String, query: String, variables: JsonObject) {
        val op = parseOperation(query)
        if (op.type != "subscription") throw GqlError("BAD_USER_INPUT", "Only subscriptions are served here")
        if (op.root.name !in SUBSCRIPTIONS) throw GqlError("BAD_USER_INPUT", "Unknown subscription ${op.root.name}")
        stream.subs[opId] = Stream.Sub(opId, op.root, variables)
    }

    fun heartbeat() {
        publish(null, "csHeartbeat", null, buildJsonObject { put("at", now()); put("seq", heartbeatSeq.incrementAndGet()) })
    }

    // ─── The agent's side (Console.kt) ───────────────────────────────

    @Synchronized
    fun conversationsJson(apiKey: String?): JsonArray = JsonArray(conversations.values.filter { apiKey == null || it.apiKey == apiKey }.map { c ->
        JsonObject(c.json() + mapOf(
            "customerTyping" to JsonPrimitive(c.customerTyping),
            "assignment" to (c.assignment ?: JsonNull),
            "messages" to JsonArray(c.messages),
        ))
    })

    @Synchronized
    fun agentAccept(conversationId: String, agentName: String) {
        val c = conversation(conversationId)
        val agentId = "agent_" + agentName.lowercase().replace(Regex("[^a-z0-9]+"), "_")
        c.agentId = agentId
        c.agentName = agentName
        c.status = "ACTIVE"
        c.assignment = JsonObject((c.assignment ?: buildJsonObject { put("id", "asg_${ids.incrementAndGet()}"); put("conversationId", c.id) }) + mapOf(
            "status" to JsonPrimitive("ACCEPTED"),
            "assignedAgentId" to JsonPrimitive(agentId),
            "assignedAgentName" to JsonPrimitive(agentName),
            "queuePosition" to JsonPrimitive(0),
        ))
        updated(c)
    }

    @Synchronized
    fun agentMessage(conversationId: String, content: String): JsonObject {
        val c = conversation(conversationId)
        val sender = buildJsonObject { put("senderId", c.agentId ?: "agent"); put("senderName", c.agentName ?: "Agent") }
        return addMessage(c, "AGENT", content, sender, null, JsonArray(emptyList()))
    }

    @Synchronized
    fun agentTyping(conversationId: String, isTyping: Boolean) {
        val c = conversation(conversationId)
        publish(c.apiKey, "csTypingIndicator", c.id, typing(c, isTyping, c.agentName ?: "Agent", "agent"))
    }

    @Synchronized
    fun endConversation(conversationId: String, status: String) {
        val c = conversation(conversationId)
        if (status != "CLOSED" && status != "RESOLVED") throw GqlError("BAD_USER_INPUT", "status must be CLOSED or RESOLVED")
        c.status = status
        updated(c)
    }

    @Synchronized
    fun setAgentsOnline(apiKey: String, count: Int) {
        val org = org(apiKey)
        if (org.agentsOnline == count) return
        org.agentsOnline = count
        publish(apiKey, "csOrgAvailability", null, availability(org))
    }

    /** An outage: closes every open stream and answers 503 to the SDK for `ms`. */
    fun outage(ms: Long) {
        downUntil = System.currentTimeMillis() + ms
        streams.forEach { it.close() }
        streams.clear()
    }

    companion object {
        const val MAX_EVENTS = 200
        const val MAX_UPLOAD_BYTES = 25L * 1024 * 1024
        val SUBSCRIPTIONS = setOf("csMessageReceived", "csConversationUpdated", "csTypingIndicator", "csAssignmentUpdated", "csHeartbeat", "csOrgAvailability")

        /** Reads orgs.json: API key to { orgId, agentsOnline, config, bootstrap }. */
        fun load(file: File, publicUrl: String): ChatServer {
            val root = Json.parseToJsonElement(file.readText()).jsonObject
            val orgs = root.mapValues { (_, v) ->
                val o = v.jsonObject
                Org(o.getValue("orgId").jsonPrimitive.content, o["config"] ?: JsonNull, o["bootstrap"]?.jsonObject ?: JsonObject(emptyMap()), o["agentsOnline"]?.jsonPrimitive?.int ?: 0)
            }
            return ChatServer(orgs, publicUrl)
        }
    }
}
