package cloud.zentalia.liveandaichat

import kotlinx.serialization.json.JsonObject

/**
 * Shares the handlers' signature so a stream's updates can be discarded.
 */
internal suspend fun ignoreUpdate(@Suppress("UNUSED_PARAMETER") data: JsonObject) {
    // Updates on this stream are ignored.
}
