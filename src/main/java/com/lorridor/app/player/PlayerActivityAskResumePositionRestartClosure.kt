/*
 * Wakes the coroutine waiting for a resume position with 0L when its dialog button is clicked.
 */
package com.lorridor.app.player

import android.content.DialogInterface

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

// Starts playback from the beginning.
internal class PlayerActivityAskResumePositionRestartClosure(
    private val cont: CancellableContinuation<Long?>,
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        // The guard ignores a click that arrives after the continuation completed.
        if (cont.isActive) cont.resume(0L)
    }
}
