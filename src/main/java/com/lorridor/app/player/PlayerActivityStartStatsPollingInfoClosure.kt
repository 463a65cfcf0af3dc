/*
 * A suspending block used while polling stats that fetches one torrent by a fixed hash.
 */
package com.lorridor.app.player

import com.lorridor.app.torrserver.TorrServerClient
import com.lorridor.app.torrserver.TorrentInfo

import kotlinx.coroutines.CoroutineScope

// Fetches the torrent, yielding null on any failure.
internal class PlayerActivityStartStatsPollingInfoClosure(
    private val client: TorrServerClient,
    private val hash: String,
) : suspend (CoroutineScope) -> TorrentInfo? {
    /**
     * runCatching turns any exception from getTorrent into null, so a failed poll returns null
     * instead of throwing.
     */
    override suspend fun invoke(scope: CoroutineScope): TorrentInfo? =
        runCatching { client.getTorrent(hash) }.getOrNull()
}
