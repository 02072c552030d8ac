// Part of the stand-in for the vendor's chat server (see ChatServer.kt): the small GraphQL subset
// the SDK's operations use. One root field per document, arguments given as $variables, and a
// result cut down to the fields that the operation selects.
package chatserver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** A selected field: its name, its arguments (argument name to variable name) and sub-fields. */
class Field(val name: String, val args: Map<String, String>, val selection: List<Field>?)

/** The root field of a query, mutation or subscription document. */
class Operation(val type: String, val root: Field)

class GqlError(val code: String, message: String, val conversationClosed: Boolean = false) : Exception(message)

private val TOKEN = Regex("""\.\.\.|[{}():\[\]!=@]|\$?[A-Za-z_][A-Za-z0-9_]*|-?\d+(\.\d+)?|"(?:[^"\\]|\\.)*"""")

fun parseOperation(query: String): Operation {
    val tokens = TOKEN.findAll(query).map { it.value }.toList()
    var i = 0
    fun next(): String = tokens.getOrNull(i++) ?: throw GqlError("BAD_USER_INPUT", "Unexpected end of document")
    fun expect(t: String) { val n = next(); if (n != t) throw GqlError("BAD_USER_INPUT", "Expected $t, got $n") }

    fun selectionSet(): List<Field> {
        expect("{")
        val fields = mutableListOf<Field>()
        while (tokens.getOrNull(i) != "}") {
            val name = next()
            val args = mutableMapOf<String, String>()
            if (tokens.getOrNull(i) == "(") {
                i++
                while (tokens.getOrNull(i) != ")") {
                    val arg = next(); expect(":")
                    val value = next()
                    if (!value.startsWith("$")) throw GqlError("BAD_USER_INPUT", "Argument $arg must be a variable")
                    args[arg] = value.drop(1)
                }
                i++
            }
            val sub = if (tokens.getOrNull(i) == "{") selectionSet() else null
            fields += Field(name, args, sub)
        }
        i++
        return fields
    }

    val type = next()
    if (type !in setOf("query", "mutation", "subscription")) throw GqlError("BAD_USER_INPUT", "Unknown operation type $type")
    if (tokens.getOrNull(i) != "{" && tokens.getOrNull(i) != "(") i++ // operation name
    if (tokens.getOrNull(i) == "(") { // variable definitions
        var depth = 0
        do { when (next()) { "(" -> depth++; ")" -> depth-- } } while (depth > 0)
    }
    val root = selectionSet().singleOrNull() ?: throw GqlError("BAD_USER_INPUT", "Exactly one root field is served")
    return Operation(type, root)
}

/** Keeps only the selected fields; fields the value does not hold are left out. */
fun project(value: JsonElement, selection: List<Field>?): JsonElement = when {
    selection == null -> value
    value is JsonArray -> JsonArray(value.map { project(it, selection) })
    value is JsonObject -> JsonObject(selection.filter { it.name in value }.associate { it.name to project(value.getValue(it.name), it.selection) })
    else -> value
}
