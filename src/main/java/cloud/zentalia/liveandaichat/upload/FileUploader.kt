/*
 * Uploads a file in three steps and returns the public URL that the server assigns to it. First it
 * checks the size and MIME type locally. Then it asks the GraphQL backend for a presigned upload
 * slot, sends the bytes to that URL with an OkHttp PUT, and confirms the upload by the returned
 * fileId. The fileId and uploadUrl from the first response connect the three steps, which must run
 * in this order. Every failure surfaces as LiveAndAiChatError.
 */
package cloud.zentalia.liveandaichat.upload

import cloud.zentalia.liveandaichat.ErrorType
import cloud.zentalia.liveandaichat.LiveAndAiChatError
import cloud.zentalia.liveandaichat.operations.Operations
import cloud.zentalia.liveandaichat.transport.GqlClient
import cloud.zentalia.liveandaichat.transport.buildVariables
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Three-step file upload:
 *  1. requestPresignedUpload
 *  2. PUT to the presigned uploadUrl
 *  3. confirmFileUpload
 */
class FileUploader internal constructor(
    private val gql: GqlClient,
    private val httpClient: OkHttpClient,
) {

    /**
     * Upload a file and return its public URL.
     *
     * @param bytes File content as a byte array
     * @param name Original filename
     * @param mimeType MIME type (must be in allowed list)
     * @param onProgress Optional callback for upload progress (0.0-1.0)
     * @return Public URL of the uploaded file
     * @throws LiveAndAiChatError if upload fails
     */
    suspend fun upload(
        bytes: ByteArray,
        name: String,
        mimeType: String,
        onProgress: ((Float) -> Unit)? = null,
    ): String {
        // The check is strict, so a file of exactly 26,214,400 bytes passes. It runs before any
        // network call, so oversized files cost no request.
        if (bytes.size > MAX_SIZE_BYTES) {
            throw LiveAndAiChatError(ErrorType.VALIDATION, "File exceeds 25 MB limit", true)
        }
        // Matching is exact and case-sensitive, so "image/PNG" is rejected even though "image/png"
        // is allowed.
        if (mimeType !in ALLOWED_MIME_TYPES) {
            throw LiveAndAiChatError(ErrorType.VALIDATION, "Unsupported file type: $mimeType", true)
        }

        // Progress moves through fixed milestones (0, 0.1, 0.85, 1) rather than bytes sent, so the
        // PUT is reported as one jump from 0.1 to 0.85.
        onProgress?.invoke(0f)

        // Step 1: presigned URL request
        val presignedData = gql.execute(
            Operations.REQUEST_PRESIGNED_UPLOAD,
            buildVariables {
                // The request always holds one file entry, which is why only the first element of
                // the response is read below.
                put("files", buildJsonArray {
                    add(buildJsonObject {
                        put("originalName", name)
                        put("mimeType", mimeType)
                        put("size", bytes.size.toLong())
                        put("folder", DEFAULT_FOLDER)
                        put("visibility", "PUBLIC")
                    })
                })
            }
        ) as JsonObject
        // A missing key raises the SYSTEM error; an empty array gets past here and is caught by
        // firstOrNull on the next line.
        val presignedArr = presignedData["requestPresignedUpload"]?.jsonArray
            ?: throw LiveAndAiChatError(ErrorType.SYSTEM, "Presign returned no entries", true)
        val first = presignedArr.firstOrNull() as? JsonObject
            ?: throw LiveAndAiChatError(ErrorType.SYSTEM, "Presign payload empty", true)
        val fileId = first["fileId"]?.jsonPrimitive?.content
            ?: throw LiveAndAiChatError(ErrorType.SYSTEM, "Presign missing fileId", true)
        val uploadUrl = first["uploadUrl"]?.jsonPrimitive?.content
            ?: throw LiveAndAiChatError(ErrorType.SYSTEM, "Presign missing uploadUrl", true)

        onProgress?.invoke(0.1f)

        // Step 2: PUT bytes
        val mediaType = mimeType.toMediaTypeOrNull()
        // If the MIME type cannot be parsed as a media type, toMediaTypeOrNull yields null and the
        // body is sent without a Content-Type.
        val request = Request.Builder()
            .url(uploadUrl)
            .put(bytes.toRequestBody(mediaType))
            .build()

        // The response body is never read, and use closes it on both success and throw so the
        // connection is released.
        await(httpClient.newCall(request)).use { response ->
            if (!response.isSuccessful) {
                throw LiveAndAiChatError(
                    type = when (response.code) {
                        // isSuccessful covers only 200..299, so redirects and 5xx responses also
                        // land in the NETWORK branch.
                        401, 403 -> ErrorType.AUTH
                        else -> ErrorType.NETWORK
                    },
                    message = "Upload failed (HTTP ${response.code})",
                    recoverable = true,
                )
            }
        }

        onProgress?.invoke(0.85f)

        // Step 3: confirm
        val confirmData = gql.execute(
            Operations.CONFIRM_FILE_UPLOAD,
            buildVariables { put("fileId", fileId) }
        ) as JsonObject
        // Confirmation relies on the fileId from step 1; the public URL exists only after this
        // call succeeds.
        val confirmed = confirmData["confirmFileUpload"] as? JsonObject
            ?: throw LiveAndAiChatError(ErrorType.SYSTEM, "Confirm returned no payload", true)
        val publicUrl = confirmed["publicUrl"]?.jsonPrimitive?.content
            ?: throw LiveAndAiChatError(ErrorType.SYSTEM, "Confirm missing publicUrl", true)

        onProgress?.invoke(1f)
        return publicUrl
    }

    /**
     * Bridges OkHttp's enqueue callback into a suspend call, and cancelling the coroutine cancels
     * the HTTP call.
     */
    private suspend fun await(call: Call): Response = withContext(Dispatchers.IO) {
        suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { runCatching { call.cancel() } }
            call.enqueue(object : Callback {
                override fun onFailure(c: Call, e: IOException) {
                    cont.resumeWithException(
                        LiveAndAiChatError(
                            ErrorType.NETWORK,
                            e.message ?: "Upload network error",
                            true,
                            cause = e,
                        )
                    )
                }
                override fun onResponse(c: Call, response: Response) {
                    // If the coroutine was cancelled before the response arrived, nobody will
                    // consume the response, so it is closed here to avoid leaking the connection.
                    if (cont.isActive) cont.resume(response) else response.close()
                }
            })
        }
    }

    /**
     * MAX_SIZE_BYTES works out to 25 × 1024 × 1024 = 26,214,400 bytes, and ALLOWED_MIME_TYPES is
     * the set checked in upload.
     */
    companion object {
        /** 25 MB max file size. */
        const val MAX_SIZE_BYTES: Long = 25L * 1024 * 1024
        /** Default folder for chat attachments. */
        const val DEFAULT_FOLDER = "cs-chat-attachments"
        /** Allowed MIME types for uploads. */
        val ALLOWED_MIME_TYPES = setOf(
            "image/png", "image/jpeg", "image/jpg", "image/webp", "image/gif",
            "application/pdf",
        )
    }
}
