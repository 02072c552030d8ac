/*
 * Synthesises a two-note chime into a 16-bit PCM buffer and plays it once through a new AudioTrack
 * on every call. play checks the shared enabled flag, then playInternal sizes the buffer from the
 * note and gap durations, fills it via synthesise, builds a static-mode track large enough to hold
 * it, writes the samples and starts playback. The track stops and releases itself from its marker
 * callback, so callers keep no reference to it. Any exception while building or starting the track
 * is swallowed.
 */
package cloud.zentalia.liveandaichat.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.exp
import kotlin.math.sin

// Lightweight soft double-ping for message arrival.
//
// Envelope-shaped sine tones dispatched through a static (MODE_STATIC) AudioTrack.
// 44.1 kHz mono.
//
// Two notes, E5 then A5, ~80 ms gap.
object NotificationTone {

    private const val SAMPLE_RATE = 44100
    private const val NOTE1_HZ     = 659.25    // E5
    private const val NOTE2_HZ     = 880.00    // A5
    private const val NOTE1_DUR_MS = 120
    private const val NOTE2_DUR_MS = 180
    private const val GAP_MS       = 80
    private const val GAIN         = 0.12      // peak ~ -18 dBFS per note

    // Process-wide mute; play() does nothing while this is false.
    @Volatile var enabled: Boolean = true

    fun play() {
        if (!enabled) return
        // runCatching turns any AudioTrack construction or playback failure into a silent no-op
        // instead of an exception for the caller.
        runCatching { playInternal() }
    }

    private fun playInternal() {
        // At 44.1 kHz the sizes come to 5292 + 3528 + 7938 = 16758 samples.
        val note1Samples = SAMPLE_RATE * NOTE1_DUR_MS / 1000
        val note2Samples = SAMPLE_RATE * NOTE2_DUR_MS / 1000
        val gapSamples   = SAMPLE_RATE * GAP_MS          / 1000
        val total        = note1Samples + gapSamples + note2Samples

        val buf = ShortArray(total)
        synthesise(buf, offset = 0,                       length = note1Samples, freqHz = NOTE1_HZ)
        // The gap region is never written, so it keeps the ShortArray's zero fill and plays as
        // silence.
        synthesise(buf, offset = note1Samples + gapSamples, length = note2Samples, freqHz = NOTE2_HZ)

        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()

        val bufBytes = buf.size * 2
        // Raised to at least the full buffer, 33516 bytes here, because a static track must hold
        // every sample at once.
        val minBuf   = AudioTrack.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        ).coerceAtLeast(bufBytes)

        val track = AudioTrack.Builder()
            .setAudioAttributes(attrs)
            .setAudioFormat(format)
            .setBufferSizeInBytes(minBuf)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()

        // In static mode the data has to be written before play() is called.
        track.write(buf, 0, buf.size)
        // Fires once `buf.size` frames have been played; the track is released there.
        track.setNotificationMarkerPosition(buf.size)
        track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
            override fun onMarkerReached(t: AudioTrack) {
                runCatching { t.stop() }
                runCatching { t.release() }
            }
            override fun onPeriodicNotification(t: AudioTrack) {}
        })
        track.play()
    }

    // Sine + linear attack + exponential decay.
    private fun synthesise(into: ShortArray, offset: Int, length: Int, freqHz: Double) {
        val attackSamples = SAMPLE_RATE * 10 / 1000   // 10 ms fade-in
        // For the first note, tau is 5292 / 4 = 1323 samples.
        val decayTau      = length / 4.0              // amplitude falls by 1/e every length/4 samples
        val omega         = 2.0 * Math.PI * freqHz / SAMPLE_RATE
        for (i in 0 until length) {
            // The attack ramps linearly over the first 441 samples (10 ms).
            val attackEnv = if (i < attackSamples) i.toDouble() / attackSamples else 1.0
            val decayEnv  = exp(-i.toDouble() / decayTau)
            val sample    = sin(omega * i) * GAIN * attackEnv * decayEnv
            // Scaling by Short.MAX_VALUE converts the unit-range sample to 16-bit PCM, so the peak
            // is about 0.12 × 32767 ≈ 3932.
            into[offset + i] = (sample * Short.MAX_VALUE).toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }
}
