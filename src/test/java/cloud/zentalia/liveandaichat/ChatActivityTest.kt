package cloud.zentalia.liveandaichat

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import cloud.zentalia.liveandaichat.ui.ChatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun openChatShowsChatScreenAndCloseHidesIt() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val sdk = newChat()
        sdk.openChat()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        compose.waitUntil(20_000) { sdk.lifecycle.value == ChatSdkLifecycle.READY }
        compose.onNodeWithText("Acme Support").assertExists()
        compose.onNodeWithContentDescription("Close chat").performClick()
        compose.waitForIdle()
        assertFalse(sdk.widgetOpen.value)
        assertTrue(activity.isFinishing)
        sdk.destroy()
    }
}
