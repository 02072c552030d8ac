/*
 * Holds the GraphQL documents the chat client sends, as constant strings: queries for widget
 * config, bootstrap, event replay, conversation state, message history and org availability;
 * mutations for starting a chat, sending messages, handoff, typing and file uploads; and
 * subscriptions for live conversation and availability events. Each document names its operation
 * and declares typed variables, and a GraphQL response carries only the fields selected, so code
 * that reads these responses depends on the selection sets here. Every variable is written as
 * `${'$'}name` because a bare dollar sign in a Kotlin raw string would start a string template.
 */
package cloud.zentalia.liveandaichat.operations

/**
 * Declared as a singleton object, so each string is built once and shared by all callers.
 */
object Operations {

  /** Chat widget configuration (branding, appearance, settings, modules). */
  val GET_CS_CONFIG: String = """query GetCsConfig {
  getCsConfig {
    branding { primaryColor secondaryColor accentColor backgroundColor textColor fontFamily logoUrl companyName }
    appearance {
      version fontFamily themeMode
      colors {
        chatBackground headerBackground headerPrimaryText headerSecondaryText headerIcon closeButton
        receivedBubble receivedText receivedTimestamp
        sentBubble sentText sentTimestamp
        systemMessageText
        daySeparatorBackground daySeparatorText
        footerContainer
        chatInputBackground chatInputText chatInputPlaceholder chatInputBorder
        sendButtonBackground sendButtonIcon
        attachmentButton emojiButton
        typingIndicatorBackground typingIndicatorDot
        unreadBadgeBackground unreadBadgeText
        scrollToBottomButtonBackground scrollToBottomButtonIcon
        onlineStatus offlineStatus
        error success warning
      }
      backgroundImage { enabled url opacity position size repeat overlayColor overlayOpacity }
    }
    settings { welcomeMessage offlineMessage placeholderText enableFileUpload enableEmojis enableTypingIndicator requireCustomerEmail }
    widget { position size theme showOnlineStatus enableSounds }
    chatInterface { enabled }
    aiChatbot { enabled }
    liveChatModule { enabled }
  }
}"""

  /**
   * Read the bootstrap config — tells the SDK which transport to use and where
   * the SSE / WebSocket endpoints live.
   */
  val GET_LIVE_CHAT_BOOTSTRAP: String = """query GetLiveChatBootstrap {
  getLiveChatBootstrap {
    transport sseUrl wsUrl
    reconnect { initialDelayMs maxDelayMs maxAttempts }
    eventReplayWindowSeconds serverTime
  }
}"""

  /** Replays conversation events after a given sequence number. */
  val GET_CS_EVENTS_SINCE: String = """query GetCsEventsSince(${'$'}conversationId: ID!, ${'$'}sinceSeq: Int!, ${'$'}limit: Int) {
  getCsEventsSince(conversationId: ${'$'}conversationId, sinceSeq: ${'$'}sinceSeq, limit: ${'$'}limit) {
    conversationId latestSeq complete
    events { seq type at payload }
  }
}"""

  /**
   * Starts the AI chat from one InitCsAiChatInput object and returns the new conversationId
   * together with its conversation, assignment and message list, so a caller gets state and
   * history in a single round trip.
   */
  val INIT_CHAT: String = """mutation InitCsAiChat(${'$'}input: InitCsAiChatInput!) {
  initCsAiChat(input: ${'$'}input) {
    success conversationId
    conversation { id status assignedAgentId assignedAgentName }
    assignment { id conversationId status assignedAgentId assignedAgentName queuePosition estimatedWaitTime }
    messages {
      id conversationId seq clientId content type status
      sender { senderId senderName senderEmail }
      attachments { url name type size }
      sentAt deliveredAt readAt
    }
  }
}"""

  /**
   * Fetches conversation and assignment state without messages; the assignment fields match those
   * in INIT_CHAT, so the same parsing can serve both.
   */
  val GET_CONVERSATION_STATE: String = """query GetCsConversationState(${'$'}conversationId: ID!) {
  getCsConversationState(conversationId: ${'$'}conversationId) {
    conversation { id status assignedAgentId assignedAgentName }
    assignment { id conversationId status assignedAgentId assignedAgentName queuePosition estimatedWaitTime }
  }
}"""

  /**
   * clientId is optional on input and is selected back on customerMessage, so a response can be
   * matched to the value sent; the assignment here also selects customerName, source and
   * handoffReason, and neither returned message selects deliveredAt or readAt.
   */
  val SEND_MESSAGE: String = """mutation SendCsCustomerMessage(${'$'}conversationId: ID!, ${'$'}content: String!, ${'$'}attachments: [CsAttachmentInput!], ${'$'}clientId: String) {
  sendCsCustomerMessage(conversationId: ${'$'}conversationId, content: ${'$'}content, attachments: ${'$'}attachments, clientId: ${'$'}clientId) {
    success
    customerMessage {
      id conversationId seq clientId content type status
      sender { senderId senderName senderEmail }
      attachments { url name type size }
      sentAt
    }
    aiResponse {
      id conversationId seq clientId content type status
      sender { senderId senderName senderEmail }
      attachments { url name type size }
      sentAt
    }
    handoffRequested
    assignment {
      id conversationId status assignedAgentId assignedAgentName
      customerName source handoffReason estimatedWaitTime queuePosition
    }
  }
}"""

  /**
   * reason is optional; this assignment selection is narrower than elsewhere, with no agent id or
   * name.
   */
  val REQUEST_HANDOFF: String = """mutation RequestCsHandoff(${'$'}conversationId: ID!, ${'$'}reason: String) {
  requestCsHandoff(conversationId: ${'$'}conversationId, reason: ${'$'}reason) {
    success message
    assignment { id conversationId status estimatedWaitTime queuePosition }
  }
}"""

  /**
   * Pages message history: limit caps the count and before is a DateTime bound, and both are
   * optional.
   */
  val GET_MESSAGES: String = """query GetCsMessages(${'$'}conversationId: ID!, ${'$'}limit: Int, ${'$'}before: DateTime) {
  getCsMessages(conversationId: ${'$'}conversationId, limit: ${'$'}limit, before: ${'$'}before) {
    id conversationId seq clientId content type status
    sender { senderId senderName senderEmail }
    attachments { url name type size }
    sentAt deliveredAt readAt
  }
}"""

  /**
   * The typing mutations select no subfields, so each must return a scalar; start takes an
   * optional display name while stop takes only the conversation id.
   */
  val SEND_TYPING_START: String = """mutation SendCsTypingStart(${'$'}conversationId: ID!, ${'$'}userName: String) {
  sendCsTypingStart(conversationId: ${'$'}conversationId, userName: ${'$'}userName)
}"""

  val SEND_TYPING_STOP: String = """mutation SendCsTypingStop(${'$'}conversationId: ID!) {
  sendCsTypingStop(conversationId: ${'$'}conversationId)
}"""

  /**
   * Selects the same message fields as GET_MESSAGES plus totalMessages, so streamed and fetched
   * messages share one shape.
   */
  val SUB_MESSAGE_RECEIVED: String = """subscription CsMessageReceived(${'$'}conversationId: ID!) {
  csMessageReceived(conversationId: ${'$'}conversationId) {
    id conversationId seq clientId content type status
    sender { senderId senderName senderEmail }
    attachments { url name type size }
    sentAt deliveredAt readAt
    totalMessages
  }
}"""

  val SUB_CONVERSATION_UPDATED: String = """subscription CsConversationUpdated(${'$'}conversationId: ID!) {
  csConversationUpdated(conversationId: ${'$'}conversationId) {
    id status assignedAgentId assignedAgentName
  }
}"""

  val SUB_TYPING_INDICATOR: String = """subscription CsTypingIndicator(${'$'}conversationId: ID!) {
  csTypingIndicator(conversationId: ${'$'}conversationId) {
    conversationId isTyping userName userType
  }
}"""

  val SUB_ASSIGNMENT_UPDATED: String = """subscription CsAssignmentUpdated(${'$'}conversationId: ID!) {
  csAssignmentUpdated(conversationId: ${'$'}conversationId) {
    id conversationId status
    assignedAgentId assignedAgentName
    queuePosition estimatedWaitTime
    source handoffReason requestedAt
  }
}"""

  /**
   * Takes no variables, unlike the conversation subscriptions, and returns only a timestamp and a
   * seq value.
   */
  val SUB_HEARTBEAT: String = """subscription CsHeartbeat {
  csHeartbeat { at seq }
}"""

  val GET_ORG_AVAILABILITY: String = """query GetCsOrgAvailability {
  getCsOrgAvailability {
    orgId anyOnline agentsOnline updatedAt
  }
}"""

  /**
   * Same fields as GET_ORG_AVAILABILITY plus type, so the one-off query and the live stream can
   * fill the same availability state.
   */
  val SUB_ORG_AVAILABILITY: String = """subscription CsOrgAvailability {
  csOrgAvailability {
    type orgId anyOnline agentsOnline updatedAt
  }
}"""

  /**
   * Takes a list of files and returns fileId and uploadUrl pairs; a fileId from here is the only
   * input to CONFIRM_FILE_UPLOAD, which returns the publicUrl, so confirmation must follow this
   * request.
   */
  val REQUEST_PRESIGNED_UPLOAD: String = """mutation RequestPresignedUpload(${'$'}files: [PresignedUploadInput!]!) {
  requestPresignedUpload(files: ${'$'}files) { fileId uploadUrl }
}"""

  val CONFIRM_FILE_UPLOAD: String = """mutation ConfirmFileUpload(${'$'}fileId: String!) {
  confirmFileUpload(fileId: ${'$'}fileId) { fileId publicUrl }
}"""
}
