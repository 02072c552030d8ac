package cloud.zentalia.liveandaichat.model

import kotlinx.serialization.Serializable

/** Org-specific settings. */
@Serializable
data class OrgSettings(
    val welcomeMessage: String = "",
    val offlineMessage: String = "",
    val placeholderText: String = "",
    val enableFileUpload: Boolean = true,
    val enableEmojis: Boolean = true,
    val enableTypingIndicator: Boolean = true,
    val requireCustomerEmail: Boolean = false
)
