package cloud.zentalia.liveandaichat.transport

import cloud.zentalia.liveandaichat.ConnectionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject

/** One GraphQL subscription operation. */
data class SubscriptionRequest(
    val query: String,
    val variables: JsonObject? = null,
    val operationName: String? = null,
)

/**
 * A subscription transport (SSE or graphql-transport-ws). `subscribe` is cold: each collection
 * subscribes once and emits the `data` object of every event until it is cancelled or the server
 * ends the operation.
 */
interface SubscriptionClient {
    val connectionState: StateFlow<ConnectionState>
    fun start()
    fun stop()
    fun subscribe(request: SubscriptionRequest): Flow<JsonObject>
}
