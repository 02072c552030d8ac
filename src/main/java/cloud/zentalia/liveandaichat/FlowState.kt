/*
 * Seven conversation stages, covering info collection, bot chat, handoff, live chat, end and
 * error.
 */
package cloud.zentalia.liveandaichat

enum class FlowState {
    IDLE,
    COLLECTING_INFO,
    BOT_CONVERSATION,
    HANDOFF_PENDING,
    LIVE_CHAT,
    ENDED,
    ERROR
}
