/*
 * Holds an organization's theme colors, font stack, optional logo URL and company name, with a
 * default for every field.
 */
package cloud.zentalia.liveandaichat.model

import kotlinx.serialization.Serializable

/**
 * When decoding, any field missing from the input takes the default shown here.
 */
@Serializable
data class OrgBranding(
    val primaryColor: String = "#7c3aed",
    val secondaryColor: String = "#a78bfa",
    val accentColor: String = "#7c3aed",
    val backgroundColor: String = "#ffffff",
    val textColor: String = "#111827",
    val fontFamily: String = "system-ui, -apple-system, sans-serif",
    val logoUrl: String? = null,
    val companyName: String = "",
)
