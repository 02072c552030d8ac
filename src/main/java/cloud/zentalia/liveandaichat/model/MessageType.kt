/*
 * Serializable four-value enum whose SerialName annotations fix each wire string, so renaming a
 * constant won't change it.
 */
package cloud.zentalia.liveandaichat.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MessageType {
    @SerialName("CUSTOMER") CUSTOMER,
    @SerialName("AGENT") AGENT,
    @SerialName("AI") AI,
    @SerialName("SYSTEM") SYSTEM
}
