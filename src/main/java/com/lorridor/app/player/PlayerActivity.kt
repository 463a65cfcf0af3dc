package com.lorridor.app.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.lorridor.app.R
import com.lorridor.app.data.Analytics
import com.lorridor.app.data.CloudSync
import com.lorridor.app.data.Prefs
import com.lorridor.app.data.ResumePoint
import com.lorridor.app.data.ResumeStore
import com.lorridor.app.torrserver.TorrFile
import com.lorridor.app.torrserver.TorrServerClient
import com.lorridor.app.torrserver.TorrServerException
import com.lorridor.app.torrserver.TorrServerManager
import com.lorridor.app.torrserver.TorrServerService
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/** Экран воспроизведения magnet-ссылки через встроенный TorrServer. */
class PlayerActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_MAGNET = "magnet"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_REF = "ref"
        private const val API = "https://api.example"
        private const val METADATA_TIMEOUT_MS = 90_000L
        private const val POLL_MS = 1_000L

        fun intent(ctx: Context, magnet: String, title: String, ref: String): Intent =
            Intent(ctx, PlayerActivity::class.java)
                .putExtra(EXTRA_MAGNET, magnet)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_REF, ref)
    }

    private val scope = MainScope()
    private lateinit var prefs: Prefs
    private lateinit var playerView: PlayerView
    private lateinit var status: TextView
    private lateinit var stats: TextView
    private var player: ExoPlayer? = null
    private var client: TorrServerClient? = null
    private var file: TorrFile? = null
    private var hash = ""
    private var title = ""
    private var ref = ""
    private var startedAt = 0L
    private var resumed = false
    private var startReported = false
    private var external = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        playerView = findViewById(R.id.playerView)
        status = findViewById(R.id.status)
        stats = findViewById(R.id.stats)
        prefs = Prefs(this)
        title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        ref = intent.getStringExtra(EXTRA_REF).orEmpty()
        startedAt = System.currentTimeMillis()
        val magnet = intent.getStringExtra(EXTRA_MAGNET).orEmpty()
        scope.launch { start(magnet) }
    }

    private suspend fun start(magnet: String) {
        try {
            status.setText(R.string.player_starting)
            TorrServerService.start(this)
            val c = TorrServerManager.ensureStarted(this)
            client = c
            status.setText(R.string.player_metadata)
            val info = AtomicReference(withContext(Dispatchers.IO, PlayerActivityPrepareInfoClosure(c, magnet, title)))
            hash = info.get()!!.hash
            startStatsPolling(c)
            withTimeoutOrNull(METADATA_TIMEOUT_MS) {
                while (info.get()!!.files.isEmpty()) {
                    delay(POLL_MS)
                    info.set(withContext(Dispatchers.IO, PlayerActivityAwaitMetadataClosure(c, info)))
                }
            } ?: throw TorrServerException(getString(R.string.player_no_metadata), "metadata")
            val videos = info.get()!!.files.filter { it.isVideo }
            val chosen = when (videos.size) {
                0 -> throw TorrServerException(getString(R.string.player_no_video), "no_video")
                1 -> videos[0]
                else -> chooseFile(videos)
            } ?: return finish()
            file = chosen
            val saved = ResumeStore(this).get(hash, chosen.id)
                ?: CloudSync.getPosition(hash, chosen.id, prefs.sessionToken)
            val position = if (saved == null) 0L else askResumePosition(saved) ?: return finish()
            resumed = position > 0
            play(c.streamUrl(hash, chosen), position)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail(e.message ?: e.toString(), (e as? TorrServerException)?.reason ?: "error")
        }
    }

    private fun startStatsPolling(c: TorrServerClient) {
        scope.launch {
            while (isActive) {
                withContext(Dispatchers.IO, PlayerActivityStartStatsPollingInfoClosure(c, hash))?.let {
                    stats.text = getString(
                        R.string.stats_fmt,
                        EpisodeInfo.sizeLabel(it.downloadSpeed.toLong()),
                        EpisodeInfo.sizeLabel(it.loadedSize),
                    )
                }
                delay(POLL_MS)
            }
        }
    }

    private suspend fun chooseFile(files: List<TorrFile>): TorrFile? {
        val meta = episodeMeta(files)
        return suspendCancellableCoroutine { cont ->
            val list = ListView(this)
            list.adapter = EpisodeAdapter(this, files, meta, scope)
            val dialog = AlertDialog.Builder(this)
                .setTitle(title)
                .setView(list)
                .setOnCancelListener(PlayerActivityChooseFileCancelClosure(cont))
                .show()
            list.onItemClickListener = PlayerActivityChooseFileClickClosure(dialog, cont, files)
            cont.invokeOnCancellation(PlayerActivityChooseFileDismissClosure(this, dialog))
        }
    }

    /** Описания серий с бэкенда; как CloudSync: 5 с, любая ошибка — без описаний. */
    private suspend fun episodeMeta(files: List<TorrFile>): Map<Int, EpisodeMeta> {
        val season = files.firstNotNullOfOrNull { EpisodeInfo.parse(it.name) }?.first
        if (ref.isBlank() || season == null) return emptyMap()
        val token = prefs.sessionToken
        return withContext(Dispatchers.IO) {
            runCatching {
                val url = "$API/api/miniapp/episodes?ref=${URLEncoder.encode(ref, "UTF-8")}&season=$season"
                val conn = URL(url).openConnection() as HttpURLConnection
                if (token.isNotBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
                conn.connectTimeout = 5000; conn.readTimeout = 5000
                val text = try { conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() } } finally { conn.disconnect() }
                val arr = JSONObject(text).getJSONArray("episodes")
                (0 until arr.length()).map { arr.getJSONObject(it) }.associate {
                    val number = it.getInt("number")
                    number to EpisodeMeta(number, it.optString("title"), it.optString("air_date"), it.optString("still"))
                }
            }.getOrDefault(emptyMap())
        }
    }

    private suspend fun askResumePosition(saved: ResumePoint): Long? = suspendCancellableCoroutine { cont ->
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.resume_title)
            .setMessage(getString(R.string.resume_msg, DateUtils.formatElapsedTime(saved.positionMs / 1000)))
            .setPositiveButton(R.string.resume_continue, PlayerActivityAskResumePositionContinueClosure(cont, saved))
            .setNegativeButton(R.string.resume_restart, PlayerActivityAskResumePositionRestartClosure(cont))
            .setOnCancelListener(PlayerActivityAskResumePositionCancelClosure(cont))
            .show()
        cont.invokeOnCancellation(PlayerActivityAskResumePositionDismissClosure(this, dialog))
    }

    private fun play(url: String, positionMs: Long) {
        status.visibility = View.GONE
        findViewById<View>(R.id.progress).visibility = View.GONE
        TorrServerManager.playbackActive = true
        TorrServerManager.noteActivity()
        if (prefs.externalPlayer) {
            val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
            if (prefs.externalPlayerPkg.isNotBlank()) view.setPackage(prefs.externalPlayerPkg)
            startActivity(view)
            external = true
            return
        }
        val renderers = if (prefs.audioPassthrough) {
            DefaultRenderersFactory(this)
        } else {
            NoPassthroughRenderersFactory(this)
        }
        val p = ExoPlayer.Builder(this, renderers).build()
        player = p
        playerView.player = p
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                TorrServerManager.noteActivity()
                if (state != Player.STATE_READY || startReported) return
                startReported = true
                Analytics.event(
                    this@PlayerActivity, prefs.sessionToken, "start", ref = ref,
                    height = p.videoFormat?.height ?: 0,
                    startupMs = System.currentTimeMillis() - startedAt, resumed = resumed,
                )
            }

            override fun onPlayerError(error: PlaybackException) {
                fail(getString(R.string.player_error, error.errorCodeName), "player")
            }
        })
        p.setMediaItem(MediaItem.fromUri(url), positionMs)
        p.prepare()
        p.playWhenReady = true
    }

    private fun fail(message: String, reason: String) {
        if (isFinishing) return
        Analytics.event(this, prefs.sessionToken, "error", ref = ref, reason = reason)
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        finish()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        TorrServerManager.noteActivity()
    }

    override fun onRestart() {
        super.onRestart()
        // Внешний плеер закрыт — возвращаемся на сайт.
        if (external) finish()
    }

    override fun onDestroy() {
        scope.cancel()
        val f = file
        player?.let { p ->
            if (f != null) {
                val position = p.currentPosition
                val duration = p.duration.coerceAtLeast(0L)
                ResumeStore(this).save(hash, f.id, position, duration)
                CloudSync.savePosition(
                    hash, f.id, position, duration,
                    prefs.sessionToken, ref, CloudSync.episodeOf(f.name), title,
                )
            }
            p.release()
        }
        player = null
        TorrServerManager.playbackActive = false
        TorrServerManager.noteActivity()
        val c = client
        if (c != null && hash.isNotEmpty() && prefs.removeTorrentOnExit) Thread { c.removeTorrent(hash) }.start()
        super.onDestroy()
    }
}
