/*
 * Clears the settings screen's cache as a suspend function: the deletion runs on the IO
 * dispatcher, and rendering and the toast run back in the caller's context only after every
 * directory has been processed.
 */
package com.lorridor.app

import android.widget.Toast
import com.lorridor.app.torrserver.TorrServerManager
import com.lorridor.app.torrserver.TorrServerService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Останавливает TorrServer (если запущен), удаляет каталоги кэша и перерисовывает экран. */
internal class SettingsActivityClearCacheClosure(
    private val activity: SettingsActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Stopping comes first, so directories are deleted only after the stop call returns.
        if (TorrServerManager.isRunning()) TorrServerService.stop(activity)
        withContext(Dispatchers.IO) { activity.cacheDirs().forEach { it.deleteRecursively() } }
        activity.render()
        Toast.makeText(activity, R.string.cache_cleared, Toast.LENGTH_SHORT).show()
    }
}
