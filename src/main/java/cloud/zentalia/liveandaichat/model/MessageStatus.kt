package cloud.zentalia.liveandaichat.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName pins the wire strings. FAILED is set locally when a send does not go through.
 */
@Serializable
enum class MessageStatus {
    @SerialName("SENT") SENT,
    @SerialName("FAILED") FAILED,
}
