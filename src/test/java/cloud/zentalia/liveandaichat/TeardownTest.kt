package cloud.zentalia.liveandaichat

import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TeardownTest {
    @Test fun destroyEndsTheInstanceAndOnlyItsRegistration() {
        val older = newChat()
        older.initialize()
        assertSame(older, LiveAndAiChat.current())
        val newer = newChat()
        newer.initialize()
        // Both instances must reach READY, so that destroy is checked on running instances and not
        // on ones still starting.
        waitFor("both READY") { older.lifecycle.value == ChatSdkLifecycle.READY && newer.lifecycle.value == ChatSdkLifecycle.READY }
        assertSame(newer, LiveAndAiChat.current())

        older.destroy()
        // A second destroy is expected to be a no-op, not an error.
        older.destroy()
        // Destroying the older instance must leave current() pointing at the newer one, which
        // registered last.
        assertSame(newer, LiveAndAiChat.current())
        assertEquals(ChatSdkLifecycle.NOT_STARTED, older.lifecycle.value)
        assertEquals(ChatSdkState.INITIAL, older.state.value)
        assertTrue(older.messages.value.isEmpty())
        // Every action in this list must throw IllegalStateException on a destroyed instance.
        for (call in listOf<() -> Unit>({ older.openChat() }, { older.initialize() }, { older.sendMessage("hi") },
            { older.setUser(ChatUser(customerName = "Bo")) }, { older.attachFile(ByteArray(1), "a.png", "image/png") })) {
            assertThrows(IllegalStateException::class.java) { call() }
        }
        newer.destroy()
        assertNull(LiveAndAiChat.current())
    }

    @Test fun unreadCountsWhileTheWidgetIsClosed() {
        val sdk = newChat()
        val counts = CopyOnWriteArrayList<Int>()
        sdk.addListener(object : LiveAndAiChat.Listener {
            override fun onUnreadCountChange(count: Int) { counts += count }
        })
        sdk.initialize()
        waitFor("READY") { sdk.lifecycle.value == ChatSdkLifecycle.READY }
        val id = sdk.conversationId()
        // This waits until agent events reach the SDK live, before the agent writes.
        sdk.awaitLiveSubscriptions()
        Agent.say(id, "one")
        Agent.say(id, "two")
        waitFor("two unread") { sdk.unreadCount.value == 2 }
        assertFalse(sdk.widgetOpen.value)

        sdk.openChat()
        assertTrue(sdk.widgetOpen.value)
        assertEquals(0, sdk.unreadCount.value)
        Agent.say(id, "three")
        waitFor("the third message") { sdk.messages.value.any { it.content == "three" } }
        assertEquals(0, sdk.unreadCount.value)
        sdk.closeChat()
        Agent.say(id, "four")
        // The test waits on the listener too. The expected calls are 1 and 2 while the widget is
        // closed, 0 from openChat, none for message three while it is open, and 1 after closeChat.
        waitFor("an unread while closed") { sdk.unreadCount.value == 1 && counts.size == 4 }
        assertEquals(listOf(1, 2, 0, 1), counts)
        sdk.destroy()
    }
}
