package cloud.zentalia.liveandaichat

import cloud.zentalia.liveandaichat.upload.AttachmentStatus
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AttachmentTest {
    private val sdk = newChat()
    private val errors = CopyOnWriteArrayList<LiveAndAiChatError>().also { list ->
        sdk.addListener(object : LiveAndAiChat.Listener {
            override fun onError(error: LiveAndAiChatError) { list += error }
        })
    }

    @After fun destroy() = sdk.destroy()

    @Test fun uploadedFileGoesOutWithTheNextMessage() {
        sdk.initialize()
        waitFor("READY") { sdk.lifecycle.value == ChatSdkLifecycle.READY }
        val bytes = "%PDF-1.4 invoice".toByteArray()
        val id = sdk.attachFile(bytes, "invoice.pdf", "application/pdf")
        waitFor("the upload") { sdk.attachments.value.single().status == AttachmentStatus.UPLOADED }
        val item = sdk.attachments.value.single()
        assertEquals(id, item.id)
        assertEquals(1f, item.progress)
        val served = OkHttpClient().newCall(Request.Builder().url(item.publicUrl!!).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, served)

        sdk.sendMessage("Here is the invoice")
        assertTrue(sdk.attachments.value.isEmpty())
        waitFor("the server copy") { sdk.messages.value.any { it.seq != null && it.attachments.isNotEmpty() } }
        val stored = Agent.conversation("sk_live_demo", sdk.conversationId())["messages"]!!.jsonArray.first().jsonObject
        val attachment = stored["attachments"]!!.jsonArray.single().jsonObject
        assertEquals(listOf("invoice.pdf", "application/pdf", "${bytes.size}", item.publicUrl),
            listOf("name", "type", "size", "url").map { attachment[it]!!.jsonPrimitive.content })
        waitFor("the AI answer") { sdk.messages.value.any { it.content.contains("I received invoice.pdf") } }
    }

    @Test fun sizeAndTypeRulesFailTheItem() {
        val big = sdk.attachFile(ByteArray(25 * 1024 * 1024 + 1), "big.png", "image/png")
        val text = sdk.attachFile("hello".toByteArray(), "notes.txt", "text/plain")
        waitFor("both to fail") { sdk.attachments.value.all { it.status == AttachmentStatus.FAILED } }
        assertEquals(listOf("File exceeds 25 MB limit", "Unsupported file type: text/plain"),
            listOf(big, text).map { id -> sdk.attachments.value.single { it.id == id }.error })
        assertEquals(listOf(ErrorType.VALIDATION, ErrorType.VALIDATION), errors.map { it.type })

        sdk.removeAttachment(big)
        assertEquals(listOf(text), sdk.attachments.value.map { it.id })
        sdk.clearAttachments()
        assertTrue(sdk.attachments.value.isEmpty())
    }
}
