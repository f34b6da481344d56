/*
 * Runs the SMS gateway as a foreground service that polls the repository on one background thread,
 * sends each fetched job through SmsSender and reports expired or failed jobs as FAILED. A
 * heartbeat describing permission, battery and network state is sent at most every 30 seconds
 * inside the same poll. Every step of the loop rewrites the ongoing notification with its current
 * state. A running flag plus timestamp in shared preferences is refreshed on each poll and read by
 * isMarkedRunning, so other code can tell a live service from a stale flag.
 */
package cn.telroren.gateway.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import cn.telroren.gateway.BuildConfig
import cn.telroren.gateway.GatewayRuntime
import cn.telroren.gateway.MainActivity
import cn.telroren.gateway.R
import cn.telroren.gateway.domain.GatewayHeartbeat
import cn.telroren.gateway.domain.GatewayJobStatus
import cn.telroren.gateway.domain.PollNextJobUseCase
import cn.telroren.gateway.domain.SendHeartbeatUseCase
import cn.telroren.gateway.domain.UpdateJobStatusUseCase
import cn.telroren.gateway.sms.SmsSender

import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class GatewayService : Service() {
    /**
     * Created in onCreate; onDestroy checks isInitialized because destruction may come before that
     * assignment.
     */
    private lateinit var scheduler: ScheduledExecutorService
    /**
     * Starting at 0 makes the first poll always send a heartbeat, since now minus 0 is far above
     * 30000.
     */
    private var lastHeartbeatAt = 0L

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // A service started with startForegroundService must call startForeground promptly, so
        // this comes before any setup.
        startForeground(NOTIFICATION_ID, notification("正在连接服务器…"))
        markRunning()
        scheduler = Executors.newSingleThreadScheduledExecutor()
        // Fixed delay means the next poll starts 5 s after the previous one ends, so slow network
        // calls never overlap on the single thread. An exception is caught here, since one escaping
        // pollSafely would cancel all later runs.
        scheduler.scheduleWithFixedDelay({ runCatching(::pollSafely) }, 0, 5, TimeUnit.SECONDS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This action comes from the notification's stop button; START_NOT_STICKY keeps the system
        // from recreating the service, while START_STICKY below asks for a restart after the
        // process is killed.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // shutdownNow interrupts an in-flight poll; the flag is then cleared so isMarkedRunning
        // turns false at once.
        if (::scheduler.isInitialized) scheduler.shutdownNow()
        preferences().edit().putBoolean(KEY_RUNNING, false).apply()
        super.onDestroy()
    }

    private fun pollSafely() {
        // Refreshing the timestamp on every 5 s poll keeps isMarkedRunning inside its 90 s window.
        markRunning()
        val repository = GatewayRuntime.repository(this)
        val state = repository.connectionState()
        // Unconfigured: neither heartbeat nor job poll runs until the repository reports a
        // configuration.
        if (!state.configured) {
            updateNotification("等待自动连接服务器")
            return
        }
        val hasSmsPermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.SEND_SMS,
        ) == PackageManager.PERMISSION_GRANTED
        // Heartbeat at most every 30 seconds, independent of the 5-second poll.
        if (System.currentTimeMillis() - lastHeartbeatAt >= 30_000L) {
            val powerManager = getSystemService(PowerManager::class.java)
            // True when the app is not exempt from battery optimizations.
            val batteryOptimized = !powerManager.isIgnoringBatteryOptimizations(packageName)
            SendHeartbeatUseCase(repository).invoke(
                GatewayHeartbeat(
                    hasSmsPermission,
                    batteryOptimized,
                    BuildConfig.VERSION_NAME,
                    networkType(),
                ),
            )
            // Stamped after the call whatever it returned, so a failed heartbeat is retried only
            // 30 s later.
            lastHeartbeatAt = System.currentTimeMillis()
        }

        // The heartbeat above still runs without the permission, so the server learns
        // hasSmsPermission is false; only job polling is skipped.
        if (!hasSmsPermission) {
            updateNotification("等待授予短信发送权限")
            return
        }

        // A successful result with a null job means nothing is queued.
        PollNextJobUseCase(repository).invoke()
            .onSuccess { job ->
                if (job == null) {
                    updateNotification("网关在线，等待预约任务")
                    return@onSuccess
                }
                // An expiresAt that Instant.parse rejects counts as not expired, so such a job is
                // still sent.
                if (runCatching { Instant.parse(job.expiresAt).isBefore(Instant.now()) }.getOrDefault(false)) {
                    // Expired jobs are reported FAILED and never sent.
                    UpdateJobStatusUseCase(repository).invoke(
                        job.id,
                        GatewayJobStatus.FAILED,
                        error = "手机领取任务时已经超过有效期",
                    )
                    return@onSuccess
                }
                // Falls back to the phone's last four digits when the recipient name is blank.
                updateNotification("正在发送给 ${job.recipientName.ifBlank { job.phone.takeLast(4) }}")
                // Only a thrown exception is reported here; a successful send triggers no status
                // update from this method.
                runCatching { SmsSender.send(this, job) }
                    .onFailure { error ->
                        UpdateJobStatusUseCase(repository).invoke(
                            job.id,
                            GatewayJobStatus.FAILED,
                            error = error.message ?: "系统短信发送失败",
                        )
                        updateNotification("发送未完成：${error.message ?: "系统错误"}")
                    }
            }
            .onFailure { error ->
                updateNotification("连接异常，5秒后重试：${error.message ?: "网络错误"}")
            }
    }

    /**
     * Transports are checked in order, so a network with both WiFi and cellular reports wifi; no
     * active network or capabilities yields offline.
     */
    private fun networkType(): String {
        val manager = getSystemService(ConnectivityManager::class.java)
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            ?: return "offline"
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    private fun notification(message: String): Notification {
        // Distinct request codes 1 and 2 keep the open and stop PendingIntents separate;
        // FLAG_UPDATE_CURRENT reuses them on every rebuild.
        val openIntent = PendingIntent.getActivity(
            this,
            1,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stopIntent = PendingIntent.getService(
            this,
            2,
            Intent(this, GatewayService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // setOnlyAlertOnce stops the frequent status rewrites from alerting again.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_gateway)
            .setContentTitle("满月贺卡工作台")
            .setContentText(message)
            .setContentIntent(openIntent)
            .addAction(0, "停止", stopIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
    }

    private fun updateNotification(message: String) {
        // Reusing NOTIFICATION_ID replaces the foreground notification instead of adding a new
        // one.
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(message))
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "短信网关运行状态",
            NotificationManager.IMPORTANCE_LOW,
        ).apply { description = "显示预约短信网关的联网和发送状态" }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun markRunning() {
        preferences().edit()
            .putBoolean(KEY_RUNNING, true)
            .putLong(KEY_LAST_RUNNING, System.currentTimeMillis())
            .apply()
    }

    private fun preferences() = getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    companion object {
        private const val NOTIFICATION_ID = 2307
        private const val CHANNEL_ID = "baby_card_sms_gateway"
        private const val ACTION_STOP = "cn.telroren.gateway.STOP"
        private const val PREFS = "gateway_service_state"
        private const val KEY_RUNNING = "running"
        private const val KEY_LAST_RUNNING = "last_running"

        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, GatewayService::class.java),
            )
        }

        // Clears the flag directly so callers see it stopped before onDestroy runs.
        fun stop(context: Context) {
            context.stopService(Intent(context, GatewayService::class.java))
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_RUNNING, false)
                .apply()
        }

        fun isMarkedRunning(context: Context): Boolean {
            val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val running = preferences.getBoolean(KEY_RUNNING, false)
            val lastRunning = preferences.getLong(KEY_LAST_RUNNING, 0L)
            // Example: flag true and last stamp 60 s ago gives true; 100 s ago gives false, since
            // a live service would have refreshed it within 5 s.
            return running && System.currentTimeMillis() - lastRunning < 90_000L
        }
    }
}
