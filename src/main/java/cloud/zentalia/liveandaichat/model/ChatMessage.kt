/*
 * Holds one chat message as a kotlinx-serializable record; fields with defaults may be omitted
 * when decoding.
 */
package cloud.zentalia.liveandaichat.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails without id, conversationId or type; missing status becomes SENT.
 */
@Serializable
data class ChatMessage(
    val id: String,
    val clientId: String? = null,
    val conversationId: String,
    val content: String = "",
    val type: MessageType,
    val status: MessageStatus = MessageStatus.SENT,
    val seq: Long? = null,
    val sender: MessageSender? = null,
    val attachments: List<MessageAttachment> = emptyList(),
    val sentAt: String? = null,
    val deliveredAt: String? = null,
    val readAt: String? = null,
    val totalMessages: Int? = null
)
