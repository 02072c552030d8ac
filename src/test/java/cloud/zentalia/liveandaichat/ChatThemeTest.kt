/*
 * Checks which ChatColors the ChatTheme composable provides for a given org config and dark flag.
 * It composes the theme in a throwaway activity and captures ChatThemeTokens.colors from inside
 * its content.
 */
package cloud.zentalia.liveandaichat

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import cloud.zentalia.liveandaichat.model.OrgAppearance
import cloud.zentalia.liveandaichat.model.OrgAppearanceColors
import cloud.zentalia.liveandaichat.model.OrgBranding
import cloud.zentalia.liveandaichat.model.OrgChatConfig
import cloud.zentalia.liveandaichat.ui.ChatColors
import cloud.zentalia.liveandaichat.ui.ChatTheme
import cloud.zentalia.liveandaichat.ui.ChatThemeTokens
import cloud.zentalia.liveandaichat.ui.DarkChatColors
import cloud.zentalia.liveandaichat.ui.LightChatColors
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatThemeTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Each call builds and closes its own activity. seen is assigned during composition, so it is
     * set once waitForIdle returns, before use closes the controller.
     */
    private fun colors(config: OrgChatConfig?, forceDark: Boolean): ChatColors {
        var seen: ChatColors? = null
        Robolectric.buildActivity(ComponentActivity::class.java).setup().use {
            it.get().setContent { ChatTheme(orgConfig = config, forceDark = forceDark) { seen = ChatThemeTokens.colors } }
            compose.waitForIdle()
        }
        return seen!!
    }

    /**
     * Without a config, the plain light and dark defaults come back. Branding's primary colour
     * feeds both primary and the user bubble, and its background becomes the background, while the
     * agent bubble keeps #1F2937. Appearance colours win over branding even with forceDark:
     * headerBackground sets both header and primary, sentBubble sets the user bubble, and an
     * unparsable closeButton falls back to white.
     */
    @Test fun appearanceWinsElseBrandingAndTheThemeIsForced() {
        assertEquals(LightChatColors, colors(null, forceDark = false))
        assertEquals(DarkChatColors, colors(null, forceDark = true))

        val branding = OrgBranding(primaryColor = "#0F766E", backgroundColor = "#101010")
        val branded = colors(OrgChatConfig(branding = branding), forceDark = false)
        assertEquals(listOf(Color(0xFF0F766E), Color(0xFF0F766E), Color(0xFF101010), Color(0xFF1F2937)),
            listOf(branded.primary, branded.userBubbleBg, branded.background, branded.agentBubbleBg))

        val appearance = OrgAppearance(colors = OrgAppearanceColors(headerBackground = "#112233", sentBubble = "#445566", closeButton = "not a colour"))
        val styled = colors(OrgChatConfig(branding = branding, appearance = appearance), forceDark = true)
        assertEquals(listOf(Color(0xFF112233), Color(0xFF112233), Color(0xFF445566), Color.White),
            listOf(styled.headerBackground, styled.primary, styled.userBubbleBg, styled.closeButton))
    }
}
