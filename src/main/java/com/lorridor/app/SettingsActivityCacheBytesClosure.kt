/*
 * Predicate that accepts a File only when it is a regular file.
 */
package com.lorridor.app

import java.io.File

internal object SettingsActivityCacheBytesClosure : (File) -> Boolean {
    override fun invoke(f: File): Boolean = f.isFile
}
