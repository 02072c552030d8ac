package cloud.zentalia.liveandaichat.ui

import androidx.compose.runtime.Composable

/** Theme tokens access for composables. */
object ChatThemeTokens {
    /**
     * Outside ChatTheme this yields LightChatColors, the local's default.
     */
    val colors: ChatColors @Composable get() = LocalChatColors.current
}
