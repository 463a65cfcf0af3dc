/*
 * Suspending function object that shows the formatted cache size in a label.
 */
package com.lorridor.app

import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SettingsActivityRefreshCacheSizeClosure(
    private val label: TextView,
    private val activity: SettingsActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only cacheBytes runs on IO; formatting and the label write resume on the caller's
        // dispatcher.
        label.text = activity.getString(
            R.string.occupied_fmt,
            activity.formatSize(withContext(Dispatchers.IO) { activity.cacheBytes() })
        )
    }
}
