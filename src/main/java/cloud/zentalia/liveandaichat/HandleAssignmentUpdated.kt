/*
 * Applies a csAssignmentUpdated payload by storing the decoded assignment and recording its id on
 * the session manager.
 */
package cloud.zentalia.liveandaichat

import cloud.zentalia.liveandaichat.model.Assignment

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

internal suspend fun LiveAndAiChat.handleAssignmentUpdated(data: JsonObject) {
    val node = data["csAssignmentUpdated"] ?: return
    // Malformed payloads are skipped, not thrown.
    val a = runCatching { json.decodeFromJsonElement<Assignment>(node) }.getOrNull() ?: return
    store.setAssignment(a)
    sessionManager.assignmentId = a.id
}
