/*
 * Holds one organisation's chat colour palette, one hex colour string per chat surface, each with
 * a built-in default. Marking it serializable lets it be read from and written to formats such as
 * JSON without hand-written mapping code.
 */
package cloud.zentalia.liveandaichat.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so on decoding a missing key keeps its default instead of failing.
 * Values are plain strings with no format check here, so any text in the input is passed through
 * as the colour.
 */
@Serializable
data class OrgAppearanceColors(
    val chatBackground: String = "#F7F7FB",
    val headerBackground: String = "#9333EA",
    val headerPrimaryText: String = "#FFFFFF",
    val headerSecondaryText: String = "#E9D5FF",
    val headerIcon: String = "#FFFFFF",
    val closeButton: String = "#FFFFFF",
    val receivedBubble: String = "#FFFFFF",
    val receivedText: String = "#111827",
    val receivedTimestamp: String = "#6B7280",
    val sentBubble: String = "#9333EA",
    val sentText: String = "#FFFFFF",
    val sentTimestamp: String = "#E9D5FF",
    val systemMessageText: String = "#6B7280",
    val daySeparatorBackground: String = "#EDE9FE",
    val daySeparatorText: String = "#6D28D9",
    val footerContainer: String = "#FFFFFF",
    val chatInputBackground: String = "#F9FAFB",
    val chatInputText: String = "#111827",
    val chatInputPlaceholder: String = "#9CA3AF",
    val chatInputBorder: String = "#E5E7EB",
    val sendButtonBackground: String = "#9333EA",
    val sendButtonIcon: String = "#FFFFFF",
    val attachmentButton: String = "#6B7280",
    val emojiButton: String = "#6B7280",
    val typingIndicatorBackground: String = "#F3F4F6",
    val typingIndicatorDot: String = "#9CA3AF",
    val unreadBadgeBackground: String = "#9333EA",
    val unreadBadgeText: String = "#FFFFFF",
    val scrollToBottomButtonBackground: String = "#9333EA",
    val scrollToBottomButtonIcon: String = "#FFFFFF",
    val onlineStatus: String = "#22C55E",
    val offlineStatus: String = "#9CA3AF",
    val error: String = "#EF4444",
    val success: String = "#22C55E",
    val warning: String = "#F59E0B",
)
