// Part of the stand-in for the vendor's chat server (see ChatServer.kt): the agent console, the
// server's own HTTP endpoints under /console. Tests, the example and anyone trying the SDK play the
// agent's side from here:
//   GET  /console/health                          200 once the server is up
//   GET  /console/conversations?apiKey=           conversations with messages, assignment, customerTyping
//   POST /console/conversations/{id}/accept       {"agentName"}  accept the handoff
//   POST /console/conversations/{id}/messages     {"content"}    an agent message
//   POST /console/conversations/{id}/typing       {"isTyping"}
//   POST /console/conversations/{id}/end          {"status": "CLOSED" | "RESOLVED"}
//   POST /console/orgs/{apiKey}/agents            {"online": n}  agents online for that org
//   POST /console/outage                          {"ms": n}      close every open stream, answer the SDK 503 for n ms
package chatserver

import io.ktor.http.ContentType
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

fun Route.console(server: ChatServer) = route("/console") {
    get("/health") { call.respondText("ok") }
    get("/conversations") {
        call.respondText(server.conversationsJson(call.request.queryParameters["apiKey"]).toString(), ContentType.Application.Json)
    }
    post("/conversations/{id}/accept") { call.act { server.agentAccept(call.id(), it.getValue("agentName").jsonPrimitive.content) } }
    post("/conversations/{id}/messages") { call.act { server.agentMessage(call.id(), it.getValue("content").jsonPrimitive.content) } }
    post("/conversations/{id}/typing") { call.act { server.agentTyping(call.id(), it.getValue("isTyping").jsonPrimitive.boolean) } }
    post("/conversations/{id}/end") { call.act { server.endConversation(call.id(), it.getValue("status").jsonPrimitive.content) } }
    post("/orgs/{apiKey}/agents") { call.act { server.setAgentsOnline(call.parameters["apiKey"]!!, it.getValue("online").jsonPrimitive.int) } }
    post("/outage") { call.act { server.outage(it["ms"]?.jsonPrimitive?.long ?: 0L) } }
}

private fun RoutingCall.id(): String = parameters["id"]!!

/** Runs a console action on the JSON body and answers `{"ok": true}` or the GraphQL-style error. */
private suspend fun RoutingCall.act(action: (JsonObject) -> Unit) {
    val (status, body) = graphql {
        action(Json.parseToJsonElement(receiveText().ifBlank { "{}" }).jsonObject)
        buildJsonObject { put("ok", true) }
    }
    respondText(body.toString(), ContentType.Application.Json, status)
}
