package cloud.zentalia.liveandaichat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cloud.zentalia.liveandaichat.R
import cloud.zentalia.liveandaichat.model.ChatMessage
import cloud.zentalia.liveandaichat.model.MessageAttachment
import cloud.zentalia.liveandaichat.model.MessageStatus
import cloud.zentalia.liveandaichat.model.MessageType
import cloud.zentalia.liveandaichat.model.OrgAppearanceBackgroundImage
import coil.compose.AsyncImage

/**
 * The conversation: customer bubbles on the right, agent and AI bubbles on the left, system
 * notices centred. A failed customer message retries on tap, and an image attachment opens the
 * viewer. Scrolls to the newest entry as messages arrive.
 */
@Composable
internal fun MessageList(
    messages: List<ChatMessage>,
    onRetry: (String) -> Unit,
    onImageTap: (MessageAttachment) -> Unit,
    backgroundImage: OrgAppearanceBackgroundImage?,
    isAgentTyping: Boolean,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    val count = messages.size + if (isAgentTyping) 1 else 0
    LaunchedEffect(count) { if (count > 0) listState.animateScrollToItem(count - 1) }

    Box(modifier = modifier) {
        if (backgroundImage != null && backgroundImage.enabled && !backgroundImage.url.isNullOrBlank()) {
            AsyncImage(
                model = backgroundImage.url,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize().alpha(backgroundImage.opacity),
            )
        }
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            items(messages, key = { it.id }) { message ->
                MessageRow(message, onRetry, onImageTap)
            }
            if (isAgentTyping) {
                item(key = "typing") {
                    Bubble(
                        text = stringResource(R.string.lac_agent_typing),
                        background = ChatThemeTokens.colors.agentBubbleBg,
                        color = ChatThemeTokens.colors.textSecondary,
                        alignment = Alignment.CenterStart,
                    )
                }
            }
        }
    }
}

@Composable
private fun MessageRow(
    message: ChatMessage,
    onRetry: (String) -> Unit,
    onImageTap: (MessageAttachment) -> Unit,
) {
    val palette = ChatThemeTokens.colors
    if (message.type == MessageType.SYSTEM) {
        Text(
            text = message.content,
            color = palette.systemMessageText,
            fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 4.dp),
        )
        return
    }
    val (background, color, alignment) = when (message.type) {
        MessageType.CUSTOMER -> Triple(palette.userBubbleBg, palette.userBubbleText, Alignment.CenterEnd)
        MessageType.AI -> Triple(palette.aiBubbleBg, palette.aiBubbleText, Alignment.CenterStart)
        else -> Triple(palette.agentBubbleBg, palette.agentBubbleText, Alignment.CenterStart)
    }
    val failed = message.type == MessageType.CUSTOMER && message.status == MessageStatus.FAILED
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = if (alignment == Alignment.CenterEnd) Alignment.End else Alignment.Start) {
        message.attachments.forEach { att ->
            if (att.type.startsWith("image/")) {
                AsyncImage(
                    model = att.url,
                    contentDescription = att.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.padding(horizontal = 12.dp).size(160.dp).clip(RoundedCornerShape(12.dp))
                        .clickable { onImageTap(att) },
                )
            } else {
                Bubble(text = att.name, background = background, color = color, alignment = alignment)
            }
        }
        if (message.content.isNotEmpty()) {
            Bubble(text = message.content, background = background, color = color, alignment = alignment)
        }
        if (failed) {
            Text(
                text = stringResource(R.string.lac_message_failed),
                color = palette.textSecondary,
                fontSize = 11.sp,
                modifier = Modifier.clickable { onRetry(message.id) }.padding(horizontal = 16.dp, vertical = 2.dp),
            )
        }
    }
}

@Composable
private fun Bubble(text: String, background: Color, color: Color, alignment: Alignment) {
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp), contentAlignment = alignment) {
        Text(
            text = text,
            color = color,
            fontSize = 14.sp,
            modifier = Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(14.dp))
                .background(background).padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}
