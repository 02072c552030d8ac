/*
 * Holds widget display settings; fields missing from serialized input decode to the defaults
 * below.
 */
package cloud.zentalia.liveandaichat.model

import kotlinx.serialization.Serializable

@Serializable
data class OrgWidget(
    val position: String = "bottom-right",
    val size: String = "medium",
    val theme: String = "light",
    val showOnlineStatus: Boolean = true,
    val enableSounds: Boolean = true
)
