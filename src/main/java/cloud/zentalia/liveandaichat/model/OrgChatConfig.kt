/*
 * Holds an organization's chat configuration, grouped into branding, appearance, settings, widget
 * and three feature-toggle sections.
 */
package cloud.zentalia.liveandaichat.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills absent keys; appearance is the only nullable
 * section and stays null when omitted.
 */
@Serializable
data class OrgChatConfig(
    val branding: OrgBranding = OrgBranding(),
    val appearance: OrgAppearance? = null,
    val settings: OrgSettings = OrgSettings(),
    val widget: OrgWidget = OrgWidget(),
    val chatInterface: OrgFeatureToggle = OrgFeatureToggle(),
    val aiChatbot: OrgFeatureToggle = OrgFeatureToggle(),
    val liveChatModule: OrgFeatureToggle = OrgFeatureToggle(),
)
