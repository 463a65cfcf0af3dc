/*
 * Wakes the coroutine waiting for a resume position with the saved ResumePoint's positionMs when
 * its dialog button is clicked.
 */
package com.lorridor.app.player

import android.content.DialogInterface

import com.lorridor.app.data.ResumePoint

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

// Resumes playback from the saved position.
internal class PlayerActivityAskResumePositionContinueClosure(
    private val cont: CancellableContinuation<Long?>,
    private val saved: ResumePoint,
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        // The guard skips the resume if a cancel or another button already finished the
        // continuation.
        if (cont.isActive) cont.resume(saved.positionMs)
    }
}
