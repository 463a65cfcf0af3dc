/*
 * Handles a row click in the file chooser by closing the dialog and waking the waiting coroutine
 * with the chosen file.
 */
package com.lorridor.app.player

import android.view.View
import android.widget.AdapterView

import androidx.appcompat.app.AlertDialog

import com.lorridor.app.torrserver.TorrFile

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

// Resolves the clicked row position to the matching file.
internal class PlayerActivityChooseFileClickClosure(
    private val dialog: AlertDialog,
    private val cont: CancellableContinuation<TorrFile?>,
    private val files: List<TorrFile>,
) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        dialog.dismiss()
        // The row position indexes files directly, so the rows must keep the list's order: tapping
        // row 2 yields files[2].
        if (cont.isActive) cont.resume(files[position])
    }
}
