/*
 * Drives the chat screen end to end under Robolectric. Each test builds a chat instance with
 * newChat and has openChat start ChatActivity. It then clicks and types through the Compose rule
 * while polling the instance's state flows and the server's records, read back through Agent. open
 * builds the activity from the intent openChat queued, so the screen gets exactly what the SDK
 * sent. openReady adds a wait for READY with no connection attempt in flight. Every instance and
 * activity opened is recorded so that destroy can close them after each test. Waits poll with
 * timeouts of up to 20 seconds because network work runs off the test thread.
 */
package cloud.zentalia.liveandaichat

import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import cloud.zentalia.liveandaichat.model.AssignmentStatus
import cloud.zentalia.liveandaichat.model.MessageType
import cloud.zentalia.liveandaichat.session.SessionManager
import cloud.zentalia.liveandaichat.ui.ChatActivity
import cloud.zentalia.liveandaichat.upload.AttachmentStatus
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

/** The chat screen in ChatActivity, driven as a user would. */
@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    /**
     * An empty rule, because Robolectric builds the activities rather than the rule; the rule only
     * finds whatever Compose content is on screen.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Everything a test opened is kept here so that destroy reaches it even when an assertion
     * fails midway.
     */
    private val sdks = mutableListOf<LiveAndAiChat>()
    private val activities = mutableListOf<ActivityController<ChatActivity>>()

    /** Ends idle: Robolectric drops what is left on the main looper, Compose's snapshot work with it. */
    @After fun destroy() {
        // Activities are closed first, then the chat instances they display.
        activities.forEach { it.close() }
        sdks.forEach { it.destroy() }
        compose.waitForIdle()
    }

    /**
     * Records the instance before anything can fail, then takes the intent that openChat queued on
     * the shadow application and checks that it targets ChatActivity. setup() runs create, start
     * and resume, so the content is composed when this returns.
     */
    private fun open(sdk: LiveAndAiChat): ChatActivity {
        sdks += sdk
        sdk.openChat()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(ChatActivity::class.java, intent).setup().also { activities += it }.get()
    }

    /**
     * Waits for both READY and isConnecting false, so tests begin after the first connection
     * attempt has settled rather than merely after init.
     */
    private fun openReady(apiKey: String = "sk_live_demo"): Pair<LiveAndAiChat, ChatActivity> {
        val sdk = newChat(apiKey)
        val activity = open(sdk)
        compose.waitUntil(20_000) { sdk.lifecycle.value == ChatSdkLifecycle.READY && !sdk.state.value.isConnecting }
        return sdk to activity
    }

    /**
     * Substring matching lets a phrase inside a longer message count. The semantics tree is polled
     * rather than asserted once because text arrives asynchronously.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Closing clears widgetOpen and finishes the activity without destroying the instance, so a
     * second openChat must start a new ChatActivity and set both widgetOpen and isOpen again.
     */
    @Test fun openChatShowsChatScreenAndCloseHidesIt() {
        val (sdk, activity) = openReady()
        compose.onNodeWithText("Acme Support").assertExists()
        compose.onNodeWithText("AI Assistant").assertExists()
        compose.onNodeWithText("Hi! Ask us anything.").assertExists()
        compose.onNodeWithContentDescription("Close chat").performClick()
        compose.waitForIdle()
        assertFalse(sdk.widgetOpen.value)
        assertTrue(activity.isFinishing)

        sdk.openChat()
        assertEquals(ChatActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(sdk.widgetOpen.value && sdk.state.value.isOpen)
    }

    /**
     * This key yields an unavailable configuration: the notice shows and, unlike the init failure
     * below, no "Try again" button is offered.
     */
    @Test fun unavailableChatShowsItsNotice() {
        open(newChat("sk_live_noconfig"))
        waitForText("Chat service is currently unavailable")
        assertTrue(compose.onAllNodesWithText("Try again").fetchSemanticsNodes().isEmpty())
    }

    /**
     * awaitServer runs first so that the outage of about three seconds covers the init this test
     * starts. back marks when the outage should end; the sleep lands 100 ms past it. For example,
     * if 400 ms have passed since back was set, the sleep is 2_700 ms.
     */
    @Test fun failedInitOffersARetry() {
        Agent.awaitServer()
        val back = System.currentTimeMillis() + 3_000
        Agent.outage(3_000)
        val sdk = newChat()
        open(sdk)
        waitForText("We could not start chat at the moment")
        assertEquals(ChatSdkError.CHAT_INITIALIZATION_FAILED, sdk.state.value.error!!.code)
        Thread.sleep(back - System.currentTimeMillis() + 100)
        // The retry only happens after the outage, otherwise the second init would fail the same
        // way.
        compose.onNodeWithText("Try again").performClick()
        compose.waitUntil(20_000) { sdk.lifecycle.value == ChatSdkLifecycle.READY }
        waitForText("Hi! Ask us anything.")
    }

    @Test fun lostNetworkShowsTheOfflineBanner() {
        val (sdk, _) = openReady()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Simulates losing the network by calling onLost on every callback registered with the
        // shadow ConnectivityManager.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        compose.waitUntil(5_000) { sdk.connectionState.value == ConnectionState.OFFLINE }
        waitForText("You are offline.")
    }

    /**
     * Typing alone must flip the server's customerTyping to true, and clearing the field must flip
     * it back to false. "Where is my order?" is four words, which the reply counts. unreadCount
     * stays 0 because the widget is open.
     */
    @Test fun composerSendsTypesAndShowsTheAnswer() {
        val (sdk, _) = openReady()
        val id = sdk.conversationId()
        compose.onNode(hasSetTextAction()).performTextInput("Hello")
        compose.waitUntil(10_000) { Agent.conversation("sk_live_demo", id)["customerTyping"]!!.jsonPrimitive.content == "true" }
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.waitUntil(10_000) { Agent.conversation("sk_live_demo", id)["customerTyping"]!!.jsonPrimitive.content == "false" }
        compose.onNode(hasSetTextAction()).performTextInput("Where is my order?")
        compose.onNodeWithContentDescription("Send").performClick()
        waitForText("You wrote 4 words")
        compose.onNodeWithText("Where is my order?").assertExists()
        assertEquals(0, sdk.unreadCount.value)
    }

    /**
     * A pending assignment must appear both in the flow and in the persisted SessionManager, with
     * the same id. The agent name is sent in mixed case and must render exactly as "Grace  Hopper
     * Of IBM", with the double space kept.
     */
    @Test fun headerButtonRequestsAnAgentWhoThenTakesOver() {
        val (sdk, _) = openReady()
        compose.onNodeWithContentDescription("Talk to a human agent").performClick()
        compose.waitUntil(10_000) { sdk.assignment.value?.status == AssignmentStatus.PENDING && SessionManager(app).assignmentId != null }
        assertEquals(sdk.assignment.value!!.id, SessionManager(app).assignmentId)
        waitForText("Waiting For An Agent")
        Agent.accept(sdk.conversationId(), "grace  HOPPER of IBM")
        waitForText("Grace  Hopper Of IBM")
        waitForText("Live Agent")

        // The agent resolves it: the shown chat starts a fresh session, and the next message goes there.
        val ended = sdk.conversationId()
        Agent.end(ended, "RESOLVED")
        // The new session is recognised by a conversation id that differs from the ended one.
        // "Back again" is two words, hence "You wrote 2 words", and the server's record of the new
        // conversation must hold it.
        waitFor("a fresh session") { sdk.lifecycle.value == ChatSdkLifecycle.READY && sdk.conversation.value?.id != ended }
        compose.onNode(hasSetTextAction()).performTextInput("Back again")
        compose.onNodeWithContentDescription("Send").performClick()
        waitForText("You wrote 2 words")
        val stored = Agent.conversation("sk_live_demo", sdk.conversationId())["messages"]!!.jsonArray
        assertTrue(stored.any { it.jsonObject["content"]!!.jsonPrimitive.content == "Back again" })
    }

    /**
     * Clicking the banner requests an agent; once the assignment is PENDING, the banner is gone.
     */
    @Test fun connectToAgentBannerRequestsAnAgent() {
        val (sdk, _) = openReady()
        compose.onNodeWithText("Connect to a human agent", substring = true).performClick()
        compose.waitUntil(10_000) { sdk.assignment.value?.status == AssignmentStatus.PENDING }
        assertTrue(compose.onAllNodesWithText("Connect to a human agent", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test fun pickedImageIsUploadedSentAndOpensInTheViewer() {
        // Registers PickedFiles for the authority in the URI. Its query returns the decoded last
        // path segment, ". shot: 1/2.png", as the display name, while the bytes come from an 8×8
        // PNG registered as the input stream.
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked.files")
        val picked = Uri.parse("content://picked.files/.%20shot%3A%201%2F2.png")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(png.toByteArray()))
        val (sdk, activity) = openReady()
        compose.onNodeWithContentDescription("Attach file").performClick()
        // The Attach button must launch ACTION_OPEN_DOCUMENT for a result; the test answers it
        // with the picked URI as if the user chose the file.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The upload finishes before sending, and the attachment shows its display name.
        compose.waitUntil(20_000) { sdk.attachments.value.singleOrNull()?.status == AttachmentStatus.UPLOADED }
        waitForText(". shot: 1/2.png")

        compose.onNodeWithContentDescription("Send").performClick()
        // The sent message counts once it has a server seq and carries the attachment; by then the
        // pending attachment list must be empty.
        compose.waitUntil(20_000) { sdk.messages.value.any { it.type == MessageType.CUSTOMER && it.seq != null && it.attachments.isNotEmpty() } }
        assertTrue(sdk.attachments.value.isEmpty())
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(". shot: 1/2.png").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(". shot: 1/2.png").performClick()
        // The viewer's top bar shows the file's name.
        compose.onNodeWithText(". shot: 1/2.png").assertIsDisplayed()
        // Download enqueues a DownloadManager request and toasts. In the saved name the leading
        // dot and space are gone, and ':' and '/' each became '_'.
        compose.onNodeWithContentDescription("Download").performClick()
        assertEquals("Download started", ShadowToast.getTextOfLatestToast())
        val download = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals("shot_ 1_2.png", download.destination.lastPathSegment)

        // Back closes only the viewer: the Download button disappears while the widget stays open.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Download").fetchSemanticsNodes().isEmpty() }
        assertTrue(sdk.widgetOpen.value)
    }
}

/** The picker's document provider: the name and type of the picked file (its bytes are registered). */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/png"
    /**
     * Ignores projection, selection and sort, and always returns one row holding only
     * DISPLAY_NAME. lastPathSegment is decoded, so %2F becomes a '/' inside the name.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Read-only: inserts return null and updates or deletes report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
