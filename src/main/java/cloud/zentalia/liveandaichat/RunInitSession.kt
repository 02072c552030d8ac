package cloud.zentalia.liveandaichat

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// [ensureSession] alone serves the ready signal.
internal suspend fun LiveAndAiChat.runSessionInit(): Pair<String, String?> = coroutineScope {
    val sessionJob =
        async {
            ensureSession()
        }
    // The transport connects in parallel. Its result isn't awaited here, but the scope's
    // implicit join still waits for it before `runSessionInit` returns.
    async { connectTransport() }
    // Only the session pair is returned. A transport failure still cancels the scope and
    // propagates.
    sessionJob.await()
}
