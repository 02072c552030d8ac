/*
 * Names five stages an SDK run can be in, starting from NOT_STARTED.
 */
package cloud.zentalia.liveandaichat

enum class ChatSdkLifecycle {
    NOT_STARTED,
    INITIALIZING,
    READY,
    UNAVAILABLE,
    FAILED,
}
