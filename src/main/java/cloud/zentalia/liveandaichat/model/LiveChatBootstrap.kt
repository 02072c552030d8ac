/*
 * Holds live chat connection settings: transport mode, stream and socket paths, reconnect policy,
 * event replay window and heartbeat timings.
 */
package cloud.zentalia.liveandaichat.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding fills in missing keys; the default timeout of 30000 ms
 * spans three 10000 ms heartbeat intervals.
 */
@Serializable
data class LiveChatBootstrap(
    val transport: TransportMode = TransportMode.SSE,
    val ssePath: String = "/graphql/stream",
    val wsPath: String = "/graphql/ws",
    val reconnect: ReconnectPolicy = ReconnectPolicy(),
    val eventReplayWindowSeconds: Int = 60,
    val heartbeatIntervalMs: Long = 10_000,
    val heartbeatTimeoutMs: Long = 30_000
)
