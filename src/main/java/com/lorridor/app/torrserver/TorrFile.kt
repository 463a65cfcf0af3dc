/*
 * Describes one file in a torrent and derives its bare file name and whether its extension marks
 * it as video.
 */
package com.lorridor.app.torrserver

data class TorrFile(
    val id: Int,
    val path: String,
    val length: Long
) {
    val name: String get() = path.substringAfterLast('/')

    /**
     * The extension is compared in lowercase, and a name without a dot gives an empty extension,
     * so "README" is not video.
     */
    val isVideo: Boolean
        get() = name.substringAfterLast('.', "").lowercase() in VIDEO_EXT

    companion object {
        private val VIDEO_EXT = setOf(
            "mkv", "mp4", "avi", "ts", "m2ts", "m4v", "mov", "webm",
            "mpg", "mpeg", "flv", "wmv", "vob", "3gp", "ogv"
        )
    }
}
