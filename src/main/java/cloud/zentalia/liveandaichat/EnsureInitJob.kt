package cloud.zentalia.liveandaichat

import android.util.Log

// Runs initialization for [ensureInit], logging how long the job waited for dispatch.
internal suspend fun LiveAndAiChat.ensureInitJob(ensureStartedAt: Long): LiveAndAiChat.InitOutcome {
    // The logged gap is the time from ensureStartedAt until this job actually started running.
    Log.d("LiveAndAiChat", "ensureInit · runInit started after ${System.currentTimeMillis() - ensureStartedAt}ms dispatch wait")
    return runInit()
}
