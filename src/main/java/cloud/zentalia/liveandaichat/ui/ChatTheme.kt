/*
 * Builds the chat color palette and wraps composable content in a matching theme. ChatTheme picks
 * the light or dark default palette, then overlays the organization's colors: the full appearance
 * block when present, otherwise the simpler branding block. Every override is a hex string passed
 * through parseHex, so a missing or unparseable value keeps the color it would replace. The
 * resulting palette is published through LocalChatColors and also seeds a Material color scheme,
 * so content can read either; without a provider, LocalChatColors yields the light defaults.
 */
package cloud.zentalia.liveandaichat.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

import cloud.zentalia.liveandaichat.model.OrgAppearance
import cloud.zentalia.liveandaichat.model.OrgBranding
import cloud.zentalia.liveandaichat.model.OrgChatConfig

// -- Light theme colors --
/** Default light colors */
val LightChatColors = ChatColors(
    primary = Color(0xFF7C3AED),
    primaryHover = Color(0xFF6D28D9),
    background = Color(0xFFFFFFFF),
    text = Color(0xFF111827),
    textSecondary = Color(0xFF6B7280),
    border = Color(0xFFE5E7EB),
    userBubbleBg = Color(0xFF7C3AED),
    userBubbleText = Color(0xFFFFFFFF),
    agentBubbleBg = Color(0xFFF3F4F6),
    agentBubbleText = Color(0xFF111827),
    aiBubbleBg = Color(0xFFEDE9FE),
    aiBubbleText = Color(0xFF111827),
    inputBg = Color(0xFFFFFFFF),
    inputBorder = Color(0xFFD1D5DB)
)

// -- Dark theme colors --
/** Default dark colors */
val DarkChatColors = ChatColors(
    primary = Color(0xFF8B5CF6),
    primaryHover = Color(0xFF7C3AED),
    background = Color(0xFF111827),
    text = Color(0xFFF9FAFB),
    textSecondary = Color(0xFF9CA3AF),
    border = Color(0xFF374151),
    userBubbleBg = Color(0xFF8B5CF6),
    userBubbleText = Color(0xFFFFFFFF),
    agentBubbleBg = Color(0xFF1F2937),
    agentBubbleText = Color(0xFFF9FAFB),
    aiBubbleBg = Color(0xFF312E81),
    aiBubbleText = Color(0xFFF9FAFB),
    inputBg = Color(0xFF1F2937),
    inputBorder = Color(0xFF374151)
)

/** Composition local for chat colors */
val LocalChatColors: ProvidableCompositionLocal<ChatColors> = staticCompositionLocalOf { LightChatColors }

/** Apply full appearance config to chat colors. Customer-provided hex values override defaults. */
fun ChatColors.applyAppearance(appearance: OrgAppearance): ChatColors {
    val c = appearance.colors
    // These parsed values are reused as fallbacks further down. For example, with no sentText set,
    // header text, header icon, close button, send icon and badge text all fall back to the
    // default user bubble text, which is white in both palettes.
    val parsedUserBubbleBg = parseHex(c.sentBubble, userBubbleBg)
    val parsedAgentBubbleBg = parseHex(c.receivedBubble, agentBubbleBg)
    // The header background also becomes primary and primaryHover, so one color drives the header,
    // send button and unread badge unless those are set separately.
    val parsedHeaderBg = parseHex(c.headerBackground, primary)
    val parsedUserBubbleText = parseHex(c.sentText, userBubbleText)
    val parsedAgentBubbleText = parseHex(c.receivedText, agentBubbleText)
    // Inside copy, bare names such as textSecondary, border and background refer to the receiver's
    // base values, not the overrides in this call. So systemMessageText falls back to the default
    // secondary text even when receivedTimestamp is set.
    return copy(
        headerBackground = parsedHeaderBg,
        primary = parsedHeaderBg,
        primaryHover = parsedHeaderBg,
        background = parseHex(c.chatBackground, background),
        text = parseHex(c.receivedText, text),
        textSecondary = parseHex(c.receivedTimestamp, textSecondary),
        border = parseHex(c.chatInputBorder, border),
        // Sent bubble (customer)
        userBubbleBg = parsedUserBubbleBg,
        userBubbleText = parsedUserBubbleText,
        // Received bubble (agent)
        agentBubbleBg = parsedAgentBubbleBg,
        agentBubbleText = parsedAgentBubbleText,
        aiBubbleBg = parsedAgentBubbleBg,
        aiBubbleText = parseHex(c.receivedText, aiBubbleText),
        // Input
        inputBg = parseHex(c.chatInputBackground, inputBg),
        inputBorder = parseHex(c.chatInputBorder, inputBorder),
        // Header
        headerPrimaryText = parseHex(c.headerPrimaryText, parsedUserBubbleText),
        headerSecondaryText = parseHex(c.headerSecondaryText, parsedUserBubbleText),
        headerIcon = parseHex(c.headerIcon, parsedUserBubbleText),
        closeButton = parseHex(c.closeButton, parsedUserBubbleText),
        // System & day separators
        systemMessageText = parseHex(c.systemMessageText, textSecondary),
        daySeparatorBackground = parseHex(c.daySeparatorBackground, border),
        daySeparatorText = parseHex(c.daySeparatorText, textSecondary),
        // Footer
        footerContainer = parseHex(c.footerContainer, background),
        sendButtonBackground = parseHex(c.sendButtonBackground, parsedHeaderBg),
        sendButtonIcon = parseHex(c.sendButtonIcon, parsedUserBubbleText),
        attachmentButton = parseHex(c.attachmentButton, textSecondary),
        emojiButton = parseHex(c.emojiButton, textSecondary),
        // Unread badge
        unreadBadgeBackground = parseHex(c.unreadBadgeBackground, parsedHeaderBg),
        unreadBadgeText = parseHex(c.unreadBadgeText, parsedUserBubbleText),
        // Input text
        chatInputText = parseHex(c.chatInputText, text),
        chatInputPlaceholder = parseHex(c.chatInputPlaceholder, textSecondary)
    )
}

/** Apply only the branding colors. */
fun ChatColors.applyBranding(branding: OrgBranding?): ChatColors {
    // A null branding leaves the palette untouched.
    if (branding == null) return this
    val primary = parseHex(branding.primaryColor, primary)
    val bg = parseHex(branding.backgroundColor, background)
    val txt = parseHex(branding.textColor, text)
    // The user bubble takes the brand primary, and the agent bubble is picked by background
    // brightness. For example, a white background gives luminance 1.0, above 0.5, so it gets light
    // gray. The dark default 0xFF111827 gives about 0.09, so it gets dark gray. Bubble text colors
    // keep their base values.
    return copy(
        primary = primary, primaryHover = primary, background = bg, text = txt,
        userBubbleBg = primary, agentBubbleBg = if (luminance(bg) > 0.5f) Color(0xFFF3F4F6) else Color(0xFF1F2937)
    )
}

/**
 * Any throw from parseColor falls back to the given color, for example on text it does not accept
 * as a color.
 */
private fun parseHex(hex: String?, fallback: Color): Color {
    if (hex == null) return fallback
    return try { Color(android.graphics.Color.parseColor(hex)) } catch (e: Throwable) { fallback }
}

/**
 * Weighted sum of the 0..1 channel values. The weights add up to 1, so the result stays in 0..1
 * and is compared against 0.5 above.
 */
private fun luminance(c: Color): Float = 0.299f * c.red + 0.587f * c.green + 0.114f * c.blue

/** ChatTheme composable — resolves system theme or uses forceDark. */
@Composable
fun ChatTheme(
    orgConfig: OrgChatConfig? = null,
    forceDark: Boolean? = null,
    content: @Composable () -> Unit
) {
    // A non-null forceDark overrides the system setting in either direction.
    val isDark = forceDark ?: isSystemInDarkTheme()
    val baseColors = if (isDark) DarkChatColors else LightChatColors
    val appearance = orgConfig?.appearance
    // When appearance is present, branding is ignored entirely.
    val colors = if (appearance != null) {
        baseColors.applyAppearance(appearance)
    } else {
        baseColors.applyBranding(orgConfig?.branding)
    }

    // Only primary, background and surface roles come from the palette; other Material roles keep
    // the library defaults for the chosen mode. onPrimary is fixed to white whatever primary
    // resolves to.
    val materialScheme: ColorScheme = if (isDark) darkColorScheme(
        primary = colors.primary,
        onPrimary = Color.White,
        background = colors.background,
        onBackground = colors.text,
        surface = colors.background,
        onSurface = colors.text
    ) else lightColorScheme(
        primary = colors.primary,
        onPrimary = Color.White,
        background = colors.background,
        onBackground = colors.text,
        surface = colors.background,
        onSurface = colors.text
    )

    // The palette is provided outside MaterialTheme, so both LocalChatColors and
    // MaterialTheme.colorScheme are available to content.
    CompositionLocalProvider(LocalChatColors provides colors) {
        MaterialTheme(
            colorScheme = materialScheme,
            typography = Typography(),
            content = content
        )
    }
}
