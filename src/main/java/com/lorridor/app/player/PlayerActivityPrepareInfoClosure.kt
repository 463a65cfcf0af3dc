/*
 * Packages a magnet link and title as a suspend function value; invoking it with a coroutine scope
 * passes both to the client's addMagnet and returns its result.
 */
package com.lorridor.app.player

import com.lorridor.app.torrserver.TorrServerClient
import com.lorridor.app.torrserver.TorrentInfo

import kotlinx.coroutines.CoroutineScope

internal class PlayerActivityPrepareInfoClosure(
    private val client: TorrServerClient,
    private val magnet: String,
    private val title: String,
) : suspend (CoroutineScope) -> TorrentInfo? {
    override suspend fun invoke(scope: CoroutineScope): TorrentInfo? {
        // The result is returned unchanged, including null.
        return client.addMagnet(magnet, title)
    }
}
