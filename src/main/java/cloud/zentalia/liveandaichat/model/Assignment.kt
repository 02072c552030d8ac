/*
 * Serializable assignment record: only id is required, status starts as PENDING, and every other
 * field defaults to null when absent.
 */
package cloud.zentalia.liveandaichat.model

import kotlinx.serialization.Serializable

@Serializable
data class Assignment(
    val id: String,
    val status: AssignmentStatus = AssignmentStatus.PENDING,
    val agentId: String? = null,
    val agentName: String? = null,
    val queuePosition: Int? = null,
    val estimatedWaitTime: Int? = null,
    val createdAt: String? = null
)
