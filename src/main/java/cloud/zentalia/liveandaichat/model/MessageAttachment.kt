package cloud.zentalia.liveandaichat.model

import kotlinx.serialization.Serializable

/**
 * A file on a message, as the wire carries it: `attachments { url name type size }`. `type` is
 * the MIME type and `size` is in bytes.
 */
@Serializable
data class MessageAttachment(
    val url: String,
    val name: String = "",
    val type: String = "",
    val size: Long = 0,
)
