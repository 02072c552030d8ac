package cloud.zentalia.liveandaichat.model

import kotlinx.serialization.Serializable

/** Who wrote a message: `sender { senderId senderName senderEmail }`. */
@Serializable
data class MessageSender(
    val senderId: String? = null,
    val senderName: String? = null,
    val senderEmail: String? = null,
)
