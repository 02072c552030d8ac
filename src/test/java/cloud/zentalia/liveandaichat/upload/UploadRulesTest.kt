package cloud.zentalia.liveandaichat.upload

import cloud.zentalia.liveandaichat.Agent
import cloud.zentalia.liveandaichat.ErrorType
import cloud.zentalia.liveandaichat.LiveAndAiChatConfig
import cloud.zentalia.liveandaichat.LiveAndAiChatError
import cloud.zentalia.liveandaichat.model.MessageAttachment
import cloud.zentalia.liveandaichat.transport.GqlClient
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** FileUploader's checks against the stand-in, and AttachmentQueue.drainUploaded. */
@RunWith(RobolectricTestRunner::class)
class UploadRulesTest {
    /** Uploads to the stand-in; a [putStatus] answers the PUT in its place. */
    private fun upload(bytes: ByteArray, mimeType: String, putStatus: Int? = null, progress: MutableList<Float> = mutableListOf()) = runBlocking {
        val http = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            if (request.method != "PUT" || putStatus == null) chain.proceed(request)
            else Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(putStatus).message("").body("".toResponseBody()).build()
        }.build()
        val gql = GqlClient(LiveAndAiChatConfig(apiKey = "sk_live_demo").gqlEndpoint, "sk_live_demo", http, Json)
        runCatching { FileUploader(gql, http).upload(bytes, "file", mimeType) { progress += it } }
    }

    private fun Result<String>.failure() = (exceptionOrNull() as LiveAndAiChatError).let { it.type to it.message }

    @Test fun sizeIsCheckedFirstAndTheTypeExactly() {
        val limit = FileUploader.MAX_SIZE_BYTES.toInt()
        // One byte over the limit with an unsupported type reports the size, so size is checked
        // before type; exactly the limit passes the size check.
        assertEquals(ErrorType.VALIDATION to "File exceeds 25 MB limit", upload(ByteArray(limit + 1), "text/plain").failure())
        assertEquals(ErrorType.VALIDATION to "Unsupported file type: text/plain", upload(ByteArray(limit), "text/plain").failure())
        // The whole type string is compared, so a parameter suffix makes image/png unsupported.
        assertEquals(ErrorType.VALIDATION to "Unsupported file type: image/png; charset=x", upload(ByteArray(1), "image/png; charset=x").failure())
    }

    @Test fun aRefusedPutIsAuthOnlyFor401And403() {
        Agent.awaitServer()
        val progress = mutableListOf<Float>()
        assertEquals(ErrorType.AUTH to "Upload failed (HTTP 403)", upload(ByteArray(1), "image/png", 403, progress).failure())
        // Progress reports 0 and 0.1 before the refused PUT, and nothing after it.
        assertEquals(listOf(0f, 0.1f), progress)
        // Other refusals, such as 500, are expected as NETWORK.
        assertEquals(ErrorType.NETWORK to "Upload failed (HTTP 500)", upload(ByteArray(1), "image/png", 500).failure())
    }

    @Test fun drainTakesOnlyUploadedItemsWithAUrl() {
        val queue = AttachmentQueue()
        queue.add(QueuedAttachment(id = "done", name = "a.pdf", mimeType = "application/pdf", size = 3, status = AttachmentStatus.UPLOADED, publicUrl = "https://x/a.pdf"))
        queue.add(QueuedAttachment(id = "unconfirmed", name = "b.pdf", mimeType = "application/pdf", size = 3, status = AttachmentStatus.UPLOADED))
        queue.add(QueuedAttachment(id = "busy", name = "c.pdf", mimeType = "application/pdf", size = 3, status = AttachmentStatus.UPLOADING, publicUrl = "https://x/c.pdf"))
        // Only the item that is UPLOADED and has a publicUrl drains, mapped to a MessageAttachment
        // of url, name, mime type and size.
        assertEquals(listOf(MessageAttachment(url = "https://x/a.pdf", name = "a.pdf", type = "application/pdf", size = 3)), queue.drainUploaded())
        // Undrained items keep their order in the queue, and a second drain finds nothing new.
        assertEquals(listOf("unconfirmed", "busy"), queue.items.value.map { it.id })
        assertEquals(emptyList<MessageAttachment>(), queue.drainUploaded())
    }
}
