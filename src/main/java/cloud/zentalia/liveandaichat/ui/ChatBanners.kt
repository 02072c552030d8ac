package cloud.zentalia.liveandaichat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cloud.zentalia.liveandaichat.R

/** A strip under the header that reports an offline or reconnecting transport. */
@Composable
internal fun ConnectionBanner(text: String, modifier: Modifier = Modifier) {
    val palette = ChatThemeTokens.colors
    Text(
        text = text,
        color = palette.text,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
        modifier = modifier.background(palette.border).padding(horizontal = 16.dp, vertical = 6.dp),
    )
}

/** Offers a human agent while the bot has the conversation and agents are online. */
@Composable
internal fun ConnectAgentBanner(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val palette = ChatThemeTokens.colors
    Text(
        text = stringResource(R.string.lac_connect_agent),
        color = palette.userBubbleText,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
        modifier = modifier.background(palette.primary).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    )
}

/** The welcome card shown before the first message. */
@Composable
internal fun EmptyState(message: String, modifier: Modifier = Modifier) {
    val palette = ChatThemeTokens.colors
    Text(
        text = message,
        color = palette.agentBubbleText,
        fontSize = 14.sp,
        modifier = modifier.padding(16.dp).clip(RoundedCornerShape(12.dp))
            .background(palette.agentBubbleBg).padding(16.dp),
    )
}
