/*
 * Five connection conditions, from IDLE to OFFLINE, as plain enum constants.
 */
package cloud.zentalia.liveandaichat

enum class ConnectionState {
    IDLE,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    OFFLINE
}
