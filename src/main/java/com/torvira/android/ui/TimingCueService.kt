/*
 * Gives feedback for a timing cue by vibrating, sending an accessibility announcement and, if
 * sound is on, playing a synthesized chime. The chime is two sine tones that rise from 660 to 880
 * Hz for a start and fall for a finish. The tones are built as 16-bit PCM by makeChime and played
 * from a static AudioTrack. Only the newest track is held, and each new chime releases the
 * previous one. Exceptions in each channel are caught and dropped, so perform does not throw for
 * audio, vibration or accessibility failures.
 */
package com.torvira.android.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

import com.torvira.android.models.TimingCue

import kotlin.math.PI
import kotlin.math.max
import kotlin.math.sin

class TimingCueService(private val context: Context) {
    /**
     * The track from the last chime, kept so the next perform or release can free it.
     */
    private var track: AudioTrack? = null

    fun perform(cue: TimingCue, soundEnabled: Boolean) {
        val frequencies = when (cue) {
            TimingCue.STARTED -> doubleArrayOf(660.0, 880.0)
            TimingCue.FINISHED -> doubleArrayOf(880.0, 660.0)
        }
        // Vibration and the announcement happen even when sound is off; only the chime depends on
        // soundEnabled.
        vibrate(cue)
        announce(cue.announcement)
        if (!soundEnabled) return
        try {
            val samples = makeChime(frequencies)
            // Releasing the old track cuts off a chime that is still playing when a new cue
            // arrives.
            track?.release()
            // The buffer size is in bytes, two per 16-bit mono sample. Two tones give 2 × 5292 +
            // 1102 = 11686 samples, or 23372 bytes.
            val audioTrack = AudioTrack(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
                samples.size * Short.SIZE_BYTES,
                AudioTrack.MODE_STATIC,
                AudioManager.AUDIO_SESSION_ID_GENERATE
            )
            audioTrack.write(samples, 0, samples.size)
            audioTrack.setVolume(1f)
            audioTrack.play()
            track = audioTrack
        } catch (e: Exception) {
        }
    }

    fun release() {
        track?.release()
        track = null
    }

    private fun vibrate(cue: TimingCue) {
        try {
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager)
                    .defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            // The patterns alternate off and on in milliseconds. A start gives two 40 ms pulses 60
            // ms apart, a finish gives one 90 ms pulse, and -1 means no repeat.
            val pattern = if (cue == TimingCue.STARTED) longArrayOf(0, 40, 60, 40) else longArrayOf(0, 90)
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } catch (e: Exception) {
        }
    }

    private fun announce(text: String) {
        try {
            val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
            // When accessibility is off, no event is built or sent.
            if (!manager.isEnabled) return
            val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT)
            event.text.add(text)
            manager.sendAccessibilityEvent(event)
        } catch (e: Exception) {
        }
    }

    companion object {
        private const val SAMPLE_RATE = 44_100

        fun makeChime(frequencies: DoubleArray): ShortArray {
            // At 44100 Hz, each tone lasts 5292 samples (0.12 s) and each gap 1102 samples (about
            // 25 ms).
            val tone = 5_292
            val pause = 1_102
            val samples = ArrayList<Short>(frequencies.size * (tone + pause))
            frequencies.forEachIndexed { index, frequency ->
                for (sample in 0 until tone) {
                    val progress = sample.toDouble() / tone
                    // Fade in over the first 8% and out over the last 22% of each tone.
                    val envelope = max(0.0, minOf(1.0, progress / 0.08, (1.0 - progress) / 0.22))
                    // The peak is 0.55 × 32767 ≈ 18021, and the envelope only scales it down, so
                    // every value fits in a Short. For example, at progress 0.04 the envelope is
                    // 0.5.
                    val value = sin(2.0 * PI * frequency * sample / SAMPLE_RATE) * envelope * Short.MAX_VALUE * 0.55
                    samples.add(value.toInt().toShort())
                }
                // Silence goes only between tones, so the clip does not end with a pause.
                if (index < frequencies.lastIndex) repeat(pause) { samples.add(0) }
            }
            return samples.toShortArray()
        }
    }
}
