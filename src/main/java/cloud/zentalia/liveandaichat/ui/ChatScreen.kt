/*
 * Renders the embeddable chat screen in Jetpack Compose. It collects the state flows the
 * LiveAndAiChat object exposes and derives the header title and subtitle, the connection banners,
 * a body picked by lifecycle and message count, and the composer. User actions go back to the SDK
 * through lambdas remembered against the sdk instance, so child composables get the same callback
 * objects across recompositions. The only local state is the attachment shown full screen, which a
 * tap in the message list sets and the viewer clears. The private composables below draw the
 * header and the notice and loading bodies, and titleCase normalizes the header text.
 */
package cloud.zentalia.liveandaichat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cloud.zentalia.liveandaichat.ChatSdkLifecycle
import cloud.zentalia.liveandaichat.ConnectionState
import cloud.zentalia.liveandaichat.FlowState
import cloud.zentalia.liveandaichat.LiveAndAiChat
import cloud.zentalia.liveandaichat.R
import cloud.zentalia.liveandaichat.model.MessageAttachment
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest

/**
 * The full chat surface — header, banners, message list, welcome empty-state,
 * composer with pending attachments and image-viewer overlay.
 *
 * Handles the lifecycle states exposed by [LiveAndAiChat.lifecycle]:
 *  - [ChatSdkLifecycle.UNAVAILABLE] — shows the SDK error message, or a
 *    default notice when there is none.
 *  - [ChatSdkLifecycle.FAILED] — shows the error message and a retry button
 *    that reruns initialization.
 *  - [ChatSdkLifecycle.INITIALIZING] / [ChatSdkLifecycle.NOT_STARTED] — shows
 *    a progress spinner with a connecting label.
 *  - [ChatSdkLifecycle.READY] — full chat experience.
 */
@Composable
fun ChatScreen(
    sdk: LiveAndAiChat,
    onClose: () -> Unit,
    onPickFile: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Each flow is collected with collectAsStateWithLifecycle, so collection pauses while the
    // owning lifecycle is below STARTED, and any new value recomposes the whole screen.
    val orgConfig by sdk.orgConfig.collectAsStateWithLifecycle()
    val messages by sdk.messages.collectAsStateWithLifecycle()
    val agentTyping by sdk.agentTyping.collectAsStateWithLifecycle()
    val connectionState by sdk.connectionState.collectAsStateWithLifecycle()
    val conversation by sdk.conversation.collectAsStateWithLifecycle()
    val flowState by sdk.flowState.collectAsStateWithLifecycle()
    val attachments by sdk.attachments.collectAsStateWithLifecycle()
    val lifecycle by sdk.lifecycle.collectAsStateWithLifecycle()
    val sdkState by sdk.state.collectAsStateWithLifecycle()
    val agentsOnline by sdk.agentsOnline.collectAsStateWithLifecycle()

    // Until the org config arrives, or when a setting is absent, file upload and the typing
    // indicator both default to enabled.
    val fileUploadEnabled: Boolean = orgConfig?.settings?.enableFileUpload ?: true
    val typingIndicatorEnabled: Boolean = orgConfig?.settings?.enableTypingIndicator ?: true
    // The widget theme is compared case-insensitively: "Dark" forces dark, "LIGHT" forces light,
    // and any other value or a missing theme passes null to ChatTheme.
    val overrideDark = when (orgConfig?.widget?.theme?.lowercase()) {
        "dark" -> true
        "light" -> false
        else -> null
    }

    // Resolve all user-facing strings up-front via R.string.* so localized
    // resources take effect without touching the code path.
    val ctxStatusOnline = stringResource(R.string.lac_status_online)
    val ctxStatusConnecting = stringResource(R.string.lac_status_connecting)
    val ctxStatusConnectingInit = stringResource(R.string.lac_status_connecting_init)
    val ctxStatusReconnecting = stringResource(R.string.lac_status_reconnecting)
    val ctxStatusOffline = stringResource(R.string.lac_status_offline)
    val ctxStatusAi = stringResource(R.string.lac_status_ai_assistant)
    val ctxStatusLiveAgent = stringResource(R.string.lac_status_live_agent)
    val ctxStatusWaiting = stringResource(R.string.lac_status_waiting)
    val ctxStatusEnded = stringResource(R.string.lac_status_ended)
    val ctxTitleDefault = stringResource(R.string.lac_title_default)
    val ctxOfflineDefault = stringResource(R.string.lac_offline_default)
    val ctxPlaceholderDefault = stringResource(R.string.lac_placeholder_default)
    val ctxUnavailableMsg = stringResource(R.string.lac_unavailable_message)
    val ctxInitFailedMsg = stringResource(R.string.lac_init_failed_message)
    val ctxRetryInit = stringResource(R.string.lac_retry_init)

    // The lifecycle is reduced to flags that drive both the subtitle and the body. NOT_STARTED is
    // grouped with INITIALIZING, so the spinner appears even before initialization has begun.
    val isUnavailable = lifecycle == ChatSdkLifecycle.UNAVAILABLE
    val isFailed = lifecycle == ChatSdkLifecycle.FAILED
    val isInitializing = lifecycle == ChatSdkLifecycle.INITIALIZING ||
        lifecycle == ChatSdkLifecycle.NOT_STARTED
    // Composing needs READY and no connection attempt in progress. The same flag also gates the
    // handoff button, the connect-to-agent banner, attachments and the typing indicator.
    val canCompose = lifecycle == ChatSdkLifecycle.READY && !sdkState.isConnecting

    // Plain remember keeps the open attachment across recompositions but not across configuration
    // changes, because this is not rememberSaveable.
    var viewerAttachment by remember { mutableStateOf<MessageAttachment?>(null) }

    ChatTheme(orgConfig = orgConfig, forceDark = overrideDark) {
        val palette = ChatThemeTokens.colors

        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(modifier = Modifier.fillMaxSize().background(palette.background)) {
                // ── Header ──
                val agentName = conversation?.assignedAgentName
                    ?: orgConfig?.branding?.companyName?.takeIf { it.isNotBlank() }
                    ?: ctxTitleDefault
                // The title falls back from the assigned agent name to a non-blank company name
                // and then to the default string. For example, "ACME support team" becomes "ACME
                // Support Team", because "ACME" is all caps and no longer than four characters.
                val title = agentName.titleCase()

                // The order of the branches matters. Lifecycle checks win first, then flow state,
                // then connection state, so a live chat keeps the live-agent label while
                // reconnecting and the banner below carries the connection problem. An unavailable
                // SDK yields an empty subtitle, which ChatHeader omits.
                val subtitle = when {
                    isUnavailable -> ""
                    isInitializing -> ctxStatusConnectingInit
                    flowState == FlowState.HANDOFF_PENDING -> ctxStatusWaiting
                    flowState == FlowState.LIVE_CHAT -> ctxStatusLiveAgent
                    flowState == FlowState.BOT_CONVERSATION -> ctxStatusAi
                    flowState == FlowState.ENDED -> ctxStatusEnded
                    connectionState == ConnectionState.CONNECTED -> ctxStatusOnline
                    connectionState == ConnectionState.CONNECTING -> ctxStatusConnecting
                    connectionState == ConnectionState.DISCONNECTED -> ctxStatusReconnecting
                    connectionState == ConnectionState.OFFLINE -> ctxStatusOffline
                    else -> ""
                }.titleCase()

                val logoUrl = orgConfig?.branding?.logoUrl?.takeIf { it.isNotBlank() }

                // The handoff button is offered only during BOT_CONVERSATION
                // while composing is enabled.
                val canRequestHandoff = flowState == FlowState.BOT_CONVERSATION && canCompose
                // remember(sdk) builds a new lambda only when a different sdk instance is passed
                // in. The request always sends the fixed string "user_requested".
                val requestHandoffCb = remember(sdk) { { sdk.requestHandoff("user_requested") } }

                ChatHeader(
                    title = title,
                    subtitle = subtitle,
                    logoUrl = logoUrl,
                    showHandoffButton = canRequestHandoff,
                    onRequestHandoff = requestHandoffCb,
                    onClose = onClose,
                )

                // ── Connection banners ──
                when (connectionState) {
                    // The offline banner uses the org's offline message when it is non-blank and
                    // otherwise the localized default.
                    ConnectionState.OFFLINE -> {
                        ConnectionBanner(
                            text = orgConfig?.settings?.offlineMessage?.takeIf { it.isNotBlank() } ?: ctxOfflineDefault,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // A dropped connection reuses the reconnecting status string as the banner
                    // text.
                    ConnectionState.DISCONNECTED -> {
                        ConnectionBanner(text = ctxStatusReconnecting, modifier = Modifier.fillMaxWidth())
                    }
                    else -> Unit
                }

                // ── In-chat "Connect to agent" — only in BOT_CONVERSATION when
                // agents are reported online ──
                if (agentsOnline && flowState == FlowState.BOT_CONVERSATION && canCompose) {
                    // Because this remember sits inside the if, the lambda is discarded when the
                    // banner leaves composition and rebuilt when it returns.
                    val connectToAgentCb = remember(sdk) { { sdk.connectToAgent() } }
                    ConnectAgentBanner(
                        onClick = connectToAgentCb,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                // ── Body ──
                when {
                    // The body branches run in order, so the message list or welcome card appears
                    // only when none of the unavailable, failed or initializing cases applies.
                    // Every branch claims weight(1f), which keeps the composer pinned to the
                    // bottom.
                    isUnavailable -> {
                        SystemNoticeBlock(
                            text = sdkState.error?.message ?: ctxUnavailableMsg,
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                        )
                    }
                    isFailed -> {
                        // The retry button runs sdk.initialize() again. The screen then follows
                        // whatever lifecycle value that produces.
                        val retryAction = remember(sdk) { { sdk.initialize() } }
                        SystemNoticeBlock(
                            text = sdkState.error?.message ?: ctxInitFailedMsg,
                            actionLabel = ctxRetryInit,
                            onAction = retryAction,
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                        )
                    }
                    isInitializing -> {
                        ConnectingPlaceholder(
                            text = ctxStatusConnectingInit,
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                        )
                    }
                    // With no messages, the welcome card appears only when the org supplies a
                    // non-blank welcome message. Otherwise the body is just empty space.
                    messages.isEmpty() -> {
                        // Show the welcome card, then fill the remaining height.
                        val serverWelcome = orgConfig?.settings?.welcomeMessage
                            ?.takeIf { it.isNotBlank() }
                        if (serverWelcome != null) {
                            EmptyState(message = serverWelcome, modifier = Modifier.fillMaxWidth())
                        }
                        // This empty weighted Column takes up the leftover height, standing in for
                        // the list so the composer stays at the bottom.
                        Column(modifier = Modifier.weight(1f)) { /* spacer */ }
                    }
                    else -> {
                        // A failed message is retried by handing its text back to
                        // sdk.retryMessage.
                        val retryMessage = remember(sdk) { { text: String -> sdk.retryMessage(text) } }
                        // Plain remember suffices here because the lambda only writes local state
                        // and does not capture the sdk.
                        val onImageTap = remember { { att: MessageAttachment -> viewerAttachment = att } }
                        // The typing indicator shows only when the org enables it, the agent is
                        // typing and composing is possible, so it is hidden while not READY or
                        // while connecting.
                        MessageList(
                            messages = messages,
                            onRetry = retryMessage,
                            onImageTap = onImageTap,
                            backgroundImage = orgConfig?.appearance?.backgroundImage,
                            isAgentTyping = typingIndicatorEnabled && agentTyping && canCompose,
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                        )
                    }
                }

                // ── Composer ──
                val placeholderText = orgConfig?.settings?.placeholderText?.takeIf { it.isNotBlank() }
                    ?: ctxPlaceholderDefault
                // Removing a pending attachment passes its id to the SDK, and the attachments flow
                // then drives what the composer shows.
                val removeAttachmentCallback = remember(sdk) { { id: String -> sdk.removeAttachment(id) } }
                val sendCallback = remember(sdk) { { text: String -> sdk.sendMessage(text) } }
                // The composer reports typing as one Boolean: true calls sendTypingStart and false
                // calls sendTypingStop.
                val typingCallback = remember(sdk) {
                    { active: Boolean ->
                        if (active) sdk.sendTypingStart() else sdk.sendTypingStop()
                    }
                }
                // The attach control needs both the org's file-upload setting and canCompose. Send
                // and typing are gated separately by canCompose.
                Composer(
                    placeholder = placeholderText,
                    attachments = attachments,
                    attachmentsEnabled = fileUploadEnabled && canCompose,
                    canCompose = canCompose,
                    onPickFile = onPickFile,
                    onRemoveAttachment = removeAttachmentCallback,
                    onSend = sendCallback,
                    onTyping = typingCallback,
                )
            }

            // The viewer is drawn after the column inside the same Box, so it sits on top of the
            // whole chat surface; clearing viewerAttachment removes it.
            viewerAttachment?.let { att ->
                val clearViewer = remember { { viewerAttachment = null } }
                // Closing the viewer sets viewerAttachment back to null, which drops this branch
                // on the next recomposition.
                ImageViewer(attachment = att, onClose = clearViewer)
            }
        }
    }
}

/**
 * Lays out one header row: a weighted left group holding an optional logo and the title and
 * subtitle, then an optional handoff button and an always-present close button on the right.
 */
@Composable
private fun ChatHeader(
    title: String,
    subtitle: String,
    logoUrl: String?,
    showHandoffButton: Boolean,
    onRequestHandoff: () -> Unit,
    onClose: () -> Unit,
) {
    val palette = ChatThemeTokens.colors
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(palette.headerBackground)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The URL is checked again here, so the header hides the logo for a null or blank URL
            // whoever calls it.
            if (!logoUrl.isNullOrBlank()) {
                val avatarContext = LocalContext.current
                // The request is rebuilt only when the URL changes. Using the URL as both the
                // memory and disk cache key lets the same logo be reused from cache, and crossfade
                // runs for 120 ms.
                val avatarRequest = remember(logoUrl) {
                    ImageRequest.Builder(avatarContext)
                        .data(logoUrl).memoryCacheKey(logoUrl).diskCacheKey(logoUrl)
                        .memoryCachePolicy(CachePolicy.ENABLED)
                        .diskCachePolicy(CachePolicy.ENABLED)
                        .networkCachePolicy(CachePolicy.ENABLED)
                        .crossfade(120)
                        .build()
                }
                // The logo is decorative, so it has no content description. The circle clip, a 15
                // percent alpha tint of the header text color and 2dp of inner padding frame a
                // logo scaled with Fit so it is never cropped.
                AsyncImage(
                    model = avatarRequest,
                    contentDescription = null,
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(palette.headerPrimaryText.copy(alpha = 0.15f))
                        .padding(2.dp),
                    contentScale = ContentScale.Fit,
                )
            }
            // The weighted column lets a long title take the remaining width while the icon
            // buttons keep their natural size.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = palette.headerPrimaryText,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                // An empty subtitle, such as the unavailable case, drops the second line entirely
                // instead of leaving a blank one.
                if (subtitle.isNotEmpty()) {
                    Text(
                        text = subtitle,
                        color = palette.headerSecondaryText,
                        fontSize = 12.sp,
                    )
                }
            }
        }
        if (showHandoffButton) {
            IconButton(onClick = onRequestHandoff) {
                Icon(
                    Icons.Default.SupportAgent,
                    contentDescription = stringResource(R.string.lac_handoff),
                    tint = palette.headerIcon,
                )
            }
        }
        IconButton(onClick = onClose) {
            Icon(
                Icons.Default.Close,
                contentDescription = stringResource(R.string.lac_close),
                tint = palette.closeButton,
            )
        }
    }
}

/**
 * Draws a centered message on the screen background with an optional text button. The button is
 * shown only when both a label and an action are supplied, as in the FAILED branch.
 */
@Composable
private fun SystemNoticeBlock(
    text: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val palette = ChatThemeTokens.colors
    Box(modifier = modifier.background(palette.background), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 32.dp).wrapContentSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = text,
                color = palette.textSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            if (actionLabel != null && onAction != null) {
                TextButton(onClick = onAction) {
                    Text(text = actionLabel, color = palette.primary)
                }
            }
        }
    }
}

/**
 * Draws a centered 28dp progress spinner in the theme's primary color, with a label 12dp below it,
 * on the screen background.
 */
@Composable
private fun ConnectingPlaceholder(text: String, modifier: Modifier = Modifier) {
    val palette = ChatThemeTokens.colors
    Box(modifier = modifier.background(palette.background), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // RoundedCornerShape(50) means 50 percent corners, which makes a circle at this square
            // size.
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp).clip(RoundedCornerShape(50)),
                color = palette.primary,
                strokeWidth = 2.dp,
            )
            Text(
                text = text,
                color = palette.textSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

// Capitalizes each word while keeping the original whitespace; short
// all-uppercase words (up to 4 chars) are left as they are.
private fun String.titleCase(): String {
    // Blank input, such as "   ", is returned unchanged, whitespace included.
    if (isBlank()) return this
    // Kotlin's split drops the matched delimiters, so the whitespace runs are collected separately
    // with findAll to be re-inserted as they were.
    val sep = Regex("(\\s+)")
    // There is always one more piece than separators. For example, " hi  there" splits into ["",
    // "hi", "there"] with separators [" ", "  "].
    val words = split(sep)
    val seps = sep.findAll(this).map { it.value }.toList()
    val sb = StringBuilder()
    words.forEachIndexed { i, word ->
        val formatted = when {
            // Leading or trailing whitespace produces empty pieces, which pass through as they
            // are.
            word.isEmpty() -> word
            // A word with no lowercase letters equals its uppercase form, so "USA" and "24/7" stay
            // as they are, while "SUPPORT" (seven characters) becomes "Support" and "ai" becomes
            // "Ai".
            word == word.uppercase() && word.length <= 4 -> word
            else -> word.take(1).uppercase() +
                word.drop(1).lowercase()
        }
        sb.append(formatted)
        // Separator i follows word i, so the last word gets none. Tracing the example, this
        // rebuilds " Hi  There" with the original spacing intact.
        if (i < seps.size) sb.append(seps[i])
    }
    return sb.toString()
}
