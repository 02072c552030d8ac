package cloud.zentalia.liveandaichat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cloud.zentalia.liveandaichat.R
import cloud.zentalia.liveandaichat.upload.AttachmentStatus
import cloud.zentalia.liveandaichat.upload.QueuedAttachment

/**
 * Text field, attach and send buttons, with the pending attachments as removable chips above.
 * `onTyping(true)` fires when the text stops being empty and `onTyping(false)` when it is cleared
 * or sent.
 */
@Composable
internal fun Composer(
    placeholder: String,
    attachments: List<QueuedAttachment>,
    attachmentsEnabled: Boolean,
    canCompose: Boolean,
    onPickFile: () -> Unit,
    onRemoveAttachment: (String) -> Unit,
    onSend: (String) -> Unit,
    onTyping: (Boolean) -> Unit,
) {
    val palette = ChatThemeTokens.colors
    var text by rememberSaveable { mutableStateOf("") }
    val canSend = canCompose &&
        (text.isNotBlank() || attachments.any { it.status == AttachmentStatus.UPLOADED })

    Column(modifier = Modifier.fillMaxWidth().background(palette.footerContainer).padding(8.dp)) {
        if (attachments.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                attachments.forEach { att -> AttachmentChip(att, onRemoveAttachment) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (attachmentsEnabled) {
                IconButton(onClick = onPickFile) {
                    Icon(Icons.Default.AttachFile, contentDescription = stringResource(R.string.lac_attach), tint = palette.attachmentButton)
                }
            }
            Box(
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(20.dp)).background(palette.inputBg)
                    .border(1.dp, palette.inputBorder, RoundedCornerShape(20.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                if (text.isEmpty()) Text(placeholder, color = palette.chatInputPlaceholder, fontSize = 14.sp)
                BasicTextField(
                    value = text,
                    onValueChange = { new ->
                        if (text.isEmpty() != new.isEmpty()) onTyping(new.isNotEmpty())
                        text = new
                    },
                    enabled = canCompose,
                    textStyle = TextStyle(color = palette.chatInputText, fontSize = 14.sp),
                    cursorBrush = SolidColor(palette.primary),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            IconButton(
                onClick = {
                    onSend(text.trim())
                    if (text.isNotEmpty()) onTyping(false)
                    text = ""
                },
                enabled = canSend,
                modifier = Modifier.padding(start = 6.dp).size(40.dp).clip(CircleShape)
                    .background(if (canSend) palette.sendButtonBackground else palette.border),
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.lac_send), tint = palette.sendButtonIcon)
            }
        }
    }
}

@Composable
private fun AttachmentChip(att: QueuedAttachment, onRemove: (String) -> Unit) {
    val palette = ChatThemeTokens.colors
    val state = when (att.status) {
        AttachmentStatus.UPLOADING, AttachmentStatus.QUEUED -> " · ${(att.progress * 100).toInt()}%"
        AttachmentStatus.FAILED -> " · ${att.error ?: "failed"}"
        AttachmentStatus.UPLOADED -> ""
    }
    Row(
        modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(palette.inputBg)
            .border(1.dp, if (att.status == AttachmentStatus.FAILED) palette.systemMessageText else palette.inputBorder, RoundedCornerShape(16.dp))
            .padding(start = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(att.name + state, color = palette.chatInputText, fontSize = 12.sp, maxLines = 1)
        IconButton(onClick = { onRemove(att.id) }, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Default.Close, contentDescription = stringResource(R.string.lac_remove_attachment), tint = palette.textSecondary, modifier = Modifier.size(16.dp))
        }
    }
}
