/*
 * Upload states of a queued attachment; drainUploaded takes only UPLOADED entries that have a
 * public URL.
 */
package cloud.zentalia.liveandaichat.upload

enum class AttachmentStatus { QUEUED, UPLOADING, UPLOADED, FAILED }
