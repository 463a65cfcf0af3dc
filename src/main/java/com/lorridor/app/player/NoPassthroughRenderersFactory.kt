/*
 * Supplies an ExoPlayer renderers factory whose audio sink is built on the library's fixed default
 * audio capabilities. The caller's float-output and playback-parameter flags are still passed
 * through unchanged.
 */
package com.lorridor.app.player

import android.content.Context

import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

/**
 * The activity is passed to the base factory as its Context, and the internal constructor keeps
 * creation inside this module.
 */
class NoPassthroughRenderersFactory internal constructor(
    activity: PlayerActivity,
) : DefaultRenderersFactory(activity) {

    /**
     * Only the capabilities are pinned here; enableFloatOutput and enableAudioTrackPlaybackParams
     * come from the base factory's call.
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink {
        // Audio sink built on the default audio capabilities.
        return DefaultAudioSink.Builder(context)
            .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .build()
    }
}
