/*
 * Customer identity where only the name is required; the id and email may be null.
 */
package cloud.zentalia.liveandaichat

data class ChatUser(
    val customerName: String,
    val customerId: String? = null,
    val customerEmail: String? = null
) {
    init {
        // Also rejects whitespace-only names, throwing IllegalArgumentException.
        require(customerName.isNotBlank()) { "ChatUser.customerName is required and cannot be blank." }
    }
}
