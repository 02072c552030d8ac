package cloud.zentalia.liveandaichat.model

import kotlinx.serialization.Serializable

/** Feature enablement flag. */
@Serializable
data class OrgFeatureToggle(
    /** Whether the org/app has enabled this feature. */
    val enabled: Boolean = true
)
