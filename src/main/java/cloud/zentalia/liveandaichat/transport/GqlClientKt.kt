@file:JvmName("GqlClientKt")

package cloud.zentalia.liveandaichat.transport

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Any exception thrown while reading content gives null instead of propagating.
 */
internal fun JsonPrimitive.contentOrNullSafe(): String? = runCatching { content }.getOrNull()

@Suppress("unused")
internal fun buildVariables(block: JsonObjectBuilder.() -> Unit): JsonObject = buildJsonObject(block)
