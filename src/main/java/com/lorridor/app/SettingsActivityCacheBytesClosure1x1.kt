package com.lorridor.app

import java.io.File

internal object SettingsActivityCacheBytesClosure1x1 : (File) -> Boolean {
    override fun invoke(f: File): Boolean = f.isFile
}
