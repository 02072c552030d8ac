/*
 * Names the two transports; @SerialName fixes their serialized strings as SSE and WS.
 */
package cloud.zentalia.liveandaichat.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TransportMode {
    @SerialName("SSE") SSE,
    @SerialName("WS") WS
}
