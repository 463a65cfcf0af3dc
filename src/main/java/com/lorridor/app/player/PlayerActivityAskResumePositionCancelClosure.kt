/*
 * Wakes the coroutine waiting for a resume position with null when the dialog is cancelled.
 */
package com.lorridor.app.player

import android.content.DialogInterface

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

// A cancelled dialog yields no position.
internal class PlayerActivityAskResumePositionCancelClosure(
    private val cont: CancellableContinuation<Long?>,
) : DialogInterface.OnCancelListener {
    override fun onCancel(di: DialogInterface) {
        // The guard skips the resume if a button or cancellation already completed the
        // continuation.
        if (cont.isActive) cont.resume(null)
    }
}
