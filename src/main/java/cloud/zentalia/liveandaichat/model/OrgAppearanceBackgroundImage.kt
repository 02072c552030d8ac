/*
 * Serializable background image settings; defaults give a disabled image with no url, opacity 1.0,
 * and a #000000 overlay at opacity 0.
 */
package cloud.zentalia.liveandaichat.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any field.
 */
@Serializable
data class OrgAppearanceBackgroundImage(
    val enabled: Boolean = false,
    val url: String? = null,
    val opacity: Float = 1.0f,
    val position: String = "center",
    val size: String = "cover",
    val repeat: String = "no-repeat",
    val overlayColor: String = "#000000",
    val overlayOpacity: Float = 0.0f
)
