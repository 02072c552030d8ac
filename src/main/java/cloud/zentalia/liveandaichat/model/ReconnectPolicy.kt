/*
 * Serializable reconnect settings; delays are in milliseconds, defaulting to 1 s and 30 s.
 */
package cloud.zentalia.liveandaichat.model

import kotlinx.serialization.Serializable

@Serializable
data class ReconnectPolicy(
    val initialDelayMs: Long = 1_000,
    val maxDelayMs: Long = 30_000,
    val maxAttempts: Long = Long.MAX_VALUE
)
