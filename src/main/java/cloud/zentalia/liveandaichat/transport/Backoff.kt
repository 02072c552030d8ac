/*
 * Computes a reconnect delay that doubles per attempt from the policy's initial delay and is
 * capped at its maximum.
 */
package cloud.zentalia.liveandaichat.transport

import cloud.zentalia.liveandaichat.model.ReconnectPolicy
import kotlin.math.min
import kotlin.random.Random

internal object Backoff {
    fun delayFor(policy: ReconnectPolicy, attempt: Int, random: Random = Random.Default): Long {
        // The shift is capped at 30, so 1L shl 30 cannot overflow. Example: attempt 3 with a 500
        // ms initial delay gives 4000 ms, and jitter then scales that into 2000–4000 ms.
        val base = min(policy.initialDelayMs * (1L shl attempt.coerceAtMost(30)), policy.maxDelayMs)
        val jitterFactor = 0.5 + random.nextDouble() * 0.5
        return (base * jitterFactor).toLong().coerceAtLeast(0)
    }
}
