/*
 * Holds the colour palette for the chat screens as one immutable value. Callers must pass the
 * fourteen base colours. Every component colour falls back to one of those base colours unless it
 * is given explicitly, so callers override only the slots they need.
 */
package cloud.zentalia.liveandaichat.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Defaults are resolved once, at construction: with primary = X, headerBackground becomes X. A
 * later copy(primary = Y) keeps headerBackground at X, because copy carries over the
 * already-stored value.
 */
@Immutable
data class ChatColors(
    // Base Colors
    val primary: Color,
    val primaryHover: Color,
    val background: Color,
    val text: Color,
    val textSecondary: Color,
    val border: Color,
    // Chat Bubble Colors
    val userBubbleBg: Color,
    val userBubbleText: Color,
    val agentBubbleBg: Color,
    val agentBubbleText: Color,
    val aiBubbleBg: Color,
    val aiBubbleText: Color,
    // Chat Input Colors
    val inputBg: Color,
    val inputBorder: Color,

    // Component colors (defaulting to the colors above)
    val headerBackground: Color = primary,
    val headerPrimaryText: Color = userBubbleText,
    val headerSecondaryText: Color = userBubbleText,
    val headerIcon: Color = userBubbleText,
    val closeButton: Color = userBubbleText,
    val systemMessageText: Color = textSecondary,
    val daySeparatorBackground: Color = border,
    val daySeparatorText: Color = textSecondary,
    val footerContainer: Color = background,
    val sendButtonBackground: Color = primary,
    val sendButtonIcon: Color = userBubbleText,
    val attachmentButton: Color = textSecondary,
    val emojiButton: Color = textSecondary,
    val unreadBadgeBackground: Color = primary,
    val unreadBadgeText: Color = userBubbleText,
    val chatInputText: Color = text,
    val chatInputPlaceholder: Color = textSecondary
)
