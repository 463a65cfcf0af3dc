/*
 * Wakes the coroutine waiting on the file chooser with null when the chooser is cancelled.
 */
package com.lorridor.app.player

import android.content.DialogInterface

import com.lorridor.app.torrserver.TorrFile

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

// A cancelled chooser yields no file.
internal class PlayerActivityChooseFileCancelClosure(
    private val cont: CancellableContinuation<TorrFile?>,
) : DialogInterface.OnCancelListener {
    override fun onCancel(di: DialogInterface) {
        // The isActive check prevents a second resume after a row click has already supplied a
        // file.
        if (cont.isActive) cont.resume(null)
    }
}
