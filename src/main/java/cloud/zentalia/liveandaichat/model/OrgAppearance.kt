/*
 * Holds serializable appearance settings: font, theme mode, nested colors and background image.
 */
package cloud.zentalia.liveandaichat.model

import kotlinx.serialization.Serializable

/**
 * Every parameter has a default, so decoding input that omits fields still succeeds.
 */
@Serializable
data class OrgAppearance(
    val version: Int = 1,
    val fontFamily: String = "Inter, sans-serif",
    val themeMode: String = "auto",
    val colors: OrgAppearanceColors = OrgAppearanceColors(),
    val backgroundImage: OrgAppearanceBackgroundImage = OrgAppearanceBackgroundImage(),
)
