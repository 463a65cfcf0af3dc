package com.lorridor.app.data

import android.content.Context
import android.content.SharedPreferences

/**
 * App settings that persist between launches.
 *
 *  - [externalPlayer] / [externalPlayerPkg] — play the stream in another app.
 *  - [audioPassthrough] — hand the audio track to the output as is instead of
 *    decoding it.
 */
class Prefs(ctx: Context) {
    /**
     * All settings live in one private file. Renaming it or any key below orphans the values
     * already stored.
     */
    private val sp: SharedPreferences =
        ctx.getSharedPreferences("lorridor", Context.MODE_PRIVATE)

    /**
     * Setters use apply(): the new value is readable at once, and the disk write happens later.
     */
    var externalPlayer: Boolean
        get() = sp.getBoolean(KEY_EXTERNAL_PLAYER, false)
        set(v) { sp.edit().putBoolean(KEY_EXTERNAL_PLAYER, v).apply() }

    /**
     * Returns "" when nothing was stored, never null.
     */
    var externalPlayerPkg: String
        get() = sp.getString(KEY_EXTERNAL_PLAYER_PKG, "") ?: ""
        set(v) { sp.edit().putString(KEY_EXTERNAL_PLAYER_PKG, v).apply() }

    var audioPassthrough: Boolean
        get() = sp.getBoolean(KEY_AUDIO_PASSTHROUGH, false)
        set(v) { sp.edit().putBoolean(KEY_AUDIO_PASSTHROUGH, v).apply() }

    /** Cache limit (MB). */
    var cacheSizeMb: Int
        get() = sp.getInt(KEY_CACHE_MB, DEFAULT_CACHE_MB)
        set(v) { sp.edit().putInt(KEY_CACHE_MB, v).apply() }

    /** Remove the torrent (with data) when leaving the player. */
    var removeTorrentOnExit: Boolean
        get() = sp.getBoolean(KEY_REMOVE_ON_EXIT, true)
        set(v) { sp.edit().putBoolean(KEY_REMOVE_ON_EXIT, v).apply() }

    /** Session token. */
    var sessionToken: String
        get() = sp.getString(KEY_SESSION, "") ?: ""
        set(v) { sp.edit().putString(KEY_SESSION, v).apply() }

    /**
     * How many minutes the torrent engine is kept after leaving the player.
     */
    var idleStopMinutes: Int
        get() = sp.getInt(KEY_IDLE_STOP, DEFAULT_IDLE_STOP_MIN)
        set(v) { sp.edit().putInt(KEY_IDLE_STOP, v).apply() }

    /**
     * Keys are persisted on the device, so change them only together with a migration.
     */
    companion object {
        private const val KEY_EXTERNAL_PLAYER = "external_player"
        private const val KEY_EXTERNAL_PLAYER_PKG = "external_player_pkg"
        private const val KEY_AUDIO_PASSTHROUGH = "audio_passthrough"
        private const val KEY_CACHE_MB = "cache_size_mb"
        private const val KEY_REMOVE_ON_EXIT = "remove_torrent_on_exit"
        private const val KEY_SESSION = "session_token"
        private const val KEY_IDLE_STOP = "idle_stop_minutes"

        /**
         * Both defaults also appear in the offered option lists below. The setters do not restrict
         * values to those lists.
         */
        const val DEFAULT_CACHE_MB = 1024
        const val DEFAULT_IDLE_STOP_MIN = 5

        /** Cache size values offered in settings. */
        val CACHE_OPTIONS = intArrayOf(256, 512, 1024, 2048)

        /** Idle stop values (minutes) offered in settings. */
        val IDLE_OPTIONS = intArrayOf(1, 5, 15, 30)
    }
}
