/*
 * Five broad categories used to classify a failure.
 */
package cloud.zentalia.liveandaichat

enum class ErrorType {
    NETWORK,
    VALIDATION,
    AUTH,
    SYSTEM,
    UNAVAILABLE
}
