package cloud.zentalia.liveandaichat.upload

import java.util.UUID

/**
 * One file in the [AttachmentQueue]. `publicUrl` is set once the upload is confirmed, and the
 * item then goes out with the next message.
 */
data class QueuedAttachment(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val mimeType: String,
    val size: Long,
    val previewUri: String? = null,
    val status: AttachmentStatus = AttachmentStatus.QUEUED,
    val progress: Float = 0f,
    val publicUrl: String? = null,
    val error: String? = null,
)
