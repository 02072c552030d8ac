/*
 * Lists the lifecycle states a conversation can take, serialized by kotlinx.serialization as fixed
 * upper-case names.
 */
package cloud.zentalia.liveandaichat.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConversationStatus {
    /**
     * Each SerialName pins the wire string, so renaming a constant keeps its serialized form.
     */
    @SerialName("BOT_ACTIVE") BOT_ACTIVE,
    @SerialName("WAITING") WAITING,
    @SerialName("ACTIVE") ACTIVE,
    @SerialName("CLOSED") CLOSED,
    @SerialName("RESOLVED") RESOLVED,
}
