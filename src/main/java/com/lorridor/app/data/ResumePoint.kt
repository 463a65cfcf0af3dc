/*
 * Holds a saved playback position and the file's total duration, both in milliseconds.
 */
package com.lorridor.app.data

data class ResumePoint(val positionMs: Long, val durationMs: Long)
