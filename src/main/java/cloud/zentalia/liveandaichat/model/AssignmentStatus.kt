/*
 * Serializable set of assignment states; each constant's serial name equals its Kotlin name, so
 * the encoded text matches the identifier exactly.
 */
package cloud.zentalia.liveandaichat.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AssignmentStatus {
    @SerialName("PENDING") PENDING,
    @SerialName("ASSIGNED") ASSIGNED,
    @SerialName("ACCEPTED") ACCEPTED,
    @SerialName("DECLINED") DECLINED,
    @SerialName("EXPIRED") EXPIRED
}
