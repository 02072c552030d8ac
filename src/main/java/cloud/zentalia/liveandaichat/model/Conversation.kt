/*
 * Holds one chat conversation as a kotlinx.serialization record, with its status, the assigned
 * agent and customer details.
 */
package cloud.zentalia.liveandaichat.model

import kotlinx.serialization.Serializable

/**
 * Only id is required; missing status decodes to BOT_ACTIVE, other missing fields to null, and
 * timestamps stay unparsed strings.
 */
@Serializable
data class Conversation(
    val id: String,
    val status: ConversationStatus = ConversationStatus.BOT_ACTIVE,
    val assignedAgentId: String? = null,
    val assignedAgentName: String? = null,
    val customerName: String? = null,
    val customerEmail: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
)
