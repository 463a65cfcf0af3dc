/*
 * A suspending block that asks the TorrServer client for the torrent whose hash is held in a
 * shared AtomicReference.
 */
package com.lorridor.app.player

import com.lorridor.app.torrserver.TorrServerClient
import com.lorridor.app.torrserver.TorrentInfo

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

// Re-fetches the torrent by the hash of the current info.
internal class PlayerActivityAwaitMetadataClosure(
    private val client: TorrServerClient,
    private val info: AtomicReference<TorrentInfo?>,
) : suspend (CoroutineScope) -> TorrentInfo? {
    override suspend fun invoke(scope: CoroutineScope): TorrentInfo? {
        // The reference is read when the block runs, so the latest stored info is used, and it
        // must be non-null or !! throws.
        return client.getTorrent(info.get()!!.hash)
    }
}
