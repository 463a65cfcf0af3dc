package com.lorridor.app.torrserver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.lorridor.app.R
import com.lorridor.app.data.Prefs

/**
 * Держит ядро TorrServer на переднем плане, пока им пользуется плеер, и гасит его
 * (вместе с собой), когда воспроизведения нет дольше Prefs.idleStopMinutes.
 */
class TorrServerService : Service() {

    private val handler = Handler(Looper.getMainLooper())

    private val idleCheck = object : Runnable {
        override fun run() {
            val idleMs = Prefs(this@TorrServerService).idleStopMinutes * 60_000L
            if (!TorrServerManager.playbackActive &&
                System.currentTimeMillis() - TorrServerManager.lastActivityMs > idleMs
            ) {
                stopSelf()
            } else {
                handler.postDelayed(this, CHECK_MS)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.engine_channel), NotificationManager.IMPORTANCE_LOW),
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(getString(R.string.engine_running))
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        handler.removeCallbacks(idleCheck)
        handler.postDelayed(idleCheck, CHECK_MS)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(idleCheck)
        Thread { TorrServerManager.stop() }.start()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "torrserver"
        private const val NOTIFICATION_ID = 1
        private const val CHECK_MS = 30_000L

        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, TorrServerService::class.java))
        }

        /** Останавливает ядро и сервис сразу. */
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, TorrServerService::class.java))
            Thread { TorrServerManager.stop() }.start()
        }
    }
}
