// The README's example: a host app's part, run under Robolectric against the stand-in chat server
// (stubs/chat-server), which `mvn test` starts. Run it with: mvn -B test -Dtest=HostAppExample
package cloud.zentalia.liveandaichat

import android.app.Application
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import cloud.zentalia.liveandaichat.ui.ChatActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostAppExample {
    @get:Rule val screen = createEmptyComposeRule()

    @Test fun chatWithTheAi() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        Agent.awaitServer()

        // ── The host app's part ──
        val chat = LiveAndAiChat.Builder(context)
            .config(LiveAndAiChatConfig(apiKey = "sk_live_demo"))
            .user(ChatUser(customerName = "Ada", customerEmail = "ada@example.com"))
            .build()
        chat.openChat()

        // ── Robolectric plays the device: it starts the Activity that openChat() asked for ──
        val activity = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(context).nextStartedActivity).setup()
        screen.waitUntil(30_000) { chat.lifecycle.value == ChatSdkLifecycle.READY }
        screen.onNode(hasSetTextAction()).performTextInput("Where is my order?")
        screen.onNodeWithContentDescription("Send").performClick()
        screen.waitUntil(30_000) { screen.onAllNodesWithText("You wrote", substring = true).fetchSemanticsNodes().isNotEmpty() }

        println("── The chat screen showed ──")
        fun show(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
            node.children.forEach(::show)
        }
        show(screen.onRoot().fetchSemanticsNode())
        activity.close()
        chat.destroy()
        screen.waitForIdle()
    }
}
