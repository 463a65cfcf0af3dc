package com.lorridor.app.player

import androidx.appcompat.app.AlertDialog

// Dismisses the file chooser on the UI thread when the waiting coroutine is cancelled.
internal class PlayerActivityChooseFileDismissClosure(
    private val activity: PlayerActivity,
    private val dialog: AlertDialog,
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        activity.runOnUiThread { dialog.dismiss() }
    }
}
