/*
 * Runs the app's playback as a foreground media service: it keeps a Media3 session and an ongoing
 * notification showing the title and play/pause state that the app reports through start,
 * showPaused and stop. Transport requests from session controllers, notification buttons and
 * Media3SessionPlayer are not acted on here; they are forwarded as PlaybackCommand values on
 * PlaybackControlBus, and the shown state changes only when a new report arrives. The fields
 * playing, currentTitle and isRalneRiaInForeground drive the notification, the session player and
 * the overlay decision. The static runningInstance lets refreshOverlay and setRalneRiaInForeground
 * reach the live service, and onCreate must post a placeholder notification before the session
 * exists.
 */
package com.ralneria.android.playback

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionResult
import com.ralneria.android.MainActivity
import com.ralneria.android.account.AppSettingsRepository

class Media3PlaybackService : MediaSessionService() {
    private lateinit var sessionPlayer: Media3SessionPlayer
    private lateinit var mediaSession: MediaSession
    /**
     * Mirrors the last ACTION_PLAYING, ACTION_PAUSED or ACTION_STOP; the notification text, button
     * icon and overlay all read it.
     */
    private var playing: Boolean = false
    /**
     * Keeps the last non-blank title, so a missing or blank extra leaves the previous title shown.
     */
    private var currentTitle: String = "RalneRia"
    /**
     * Starts as true, so the overlay policy treats the app as visible until
     * setRalneRiaInForeground reports otherwise.
     */
    private var isRalneRiaInForeground: Boolean = true

    override fun onCreate() {
        super.onCreate()
        runningInstance = this
        createNotificationChannel()
        // The service is launched through startForegroundService and must enter the foreground
        // promptly, but the session is not built yet, so a placeholder notification is used;
        // publishForegroundNotification returns early until mediaSession is initialized.
        startForeground(NOTIFICATION_ID, bootstrapNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        // The player never plays anything itself; its play/pause and stop requests go straight
        // onto the bus.
        sessionPlayer = Media3SessionPlayer(PlaybackControlBus::send)
        mediaSession = MediaSession.Builder(this, sessionPlayer)
            .setId(SESSION_ID)
            .setSessionActivity(
                PendingIntent.getActivity(
                    this,
                    REQUEST_OPEN,
                    Intent(this, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    },
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .setCallback(object : MediaSession.Callback {
                override fun onPlayerCommandRequest(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    playerCommand: Int,
                ): Int {
                    // The player's handleSeek does nothing, so the bus message sent here is the
                    // only effect of next/previous; every other command falls back to the default
                    // handling.
                    when (playerCommand) {
                        Player.COMMAND_SEEK_TO_NEXT -> PlaybackControlBus.send(PlaybackCommand.NEXT)
                        Player.COMMAND_SEEK_TO_PREVIOUS -> PlaybackControlBus.send(PlaybackCommand.PREVIOUS)
                        else -> return super.onPlayerCommandRequest(session, controller, playerCommand)
                    }
                    return SessionResult.RESULT_SUCCESS
                }
            })
            .build()
        // mediaSession now exists, so the placeholder is replaced by the full notification with
        // its actions.
        publishForegroundNotification()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession = mediaSession

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Published on every start, before the action is handled, so a start that only toggles
        // still gets a startForeground call.
        publishForegroundNotification()
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            ACTION_PLAYING -> {
                // Example: an empty extra fails takeIf and keeps the previous title; start already
                // replaces a blank title with "RalneRia".
                currentTitle = intent.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() } ?: currentTitle
                playing = true
                sessionPlayer.update(title = currentTitle, playing = true)
                publishForegroundNotification()
                // Only a play report can start the overlay; a pause merely updates an overlay that
                // is already running.
                synchronizeOverlay()
            }
            ACTION_PAUSED -> {
                playing = false
                sessionPlayer.update(playing = false)
                publishForegroundNotification()
                PlaybackOverlayService.updateIfRunning(this, playing = false)
            }
            // State is not changed here; playing only changes when ACTION_PLAYING or ACTION_PAUSED
            // arrives later.
            ACTION_TOGGLE -> PlaybackControlBus.send(PlaybackCommand.TOGGLE)
            // Stop order: mark the player paused, tell the bus, close the overlay, drop the
            // notification, then end the service.
            ACTION_STOP -> {
                playing = false
                sessionPlayer.update(playing = false)
                PlaybackControlBus.send(PlaybackCommand.STOP)
                PlaybackOverlayService.stop(this)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // The service is not recreated after the system kills it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cleared first so refreshOverlay and setRalneRiaInForeground stop reaching a service that
        // is being destroyed.
        runningInstance = null
        // onDestroy also runs after stop(), which calls stopService without ACTION_STOP, so no
        // STOP command goes to the bus on that path.
        PlaybackOverlayService.stop(this)
        stopForeground(STOP_FOREGROUND_REMOVE)
        // The session is released before the player it wraps.
        mediaSession.release()
        sessionPlayer.release()
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "RalneRia 播放", NotificationManager.IMPORTANCE_LOW).apply {
                description = "后台播放状态和媒体控制器"
                setShowBadge(false)
            },
        )
    }

    private fun bootstrapNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("RalneRia")
            .setContentText("正在准备播放器")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .build()

    private fun publishForegroundNotification() {
        // Guards calls that arrive while onCreate is still building the session.
        if (!::mediaSession.isInitialized) return
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(currentTitle)
            .setContentText(if (playing) "正在播放" else "已暂停")
            .setContentIntent(mediaSession.sessionActivity)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .addAction(
                NotificationCompat.Action(
                    if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                    if (playing) "暂停" else "播放",
                    PendingIntent.getService(this, REQUEST_TOGGLE, Intent(this, Media3PlaybackService::class.java).setAction(ACTION_TOGGLE), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
                ),
            )
            .addAction(
                NotificationCompat.Action(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    "停止",
                    PendingIntent.getService(this, REQUEST_STOP, Intent(this, Media3PlaybackService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
                ),
            )
            .build()
        // Reusing NOTIFICATION_ID replaces the placeholder, so only one notification stays
        // visible.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Reads the compact-overlay setting and the overlay permission on each call, so changes take
     * effect on the next play report or refreshOverlay.
     */
    private fun synchronizeOverlay() {
        if (
            PlaybackOverlayVisibilityPolicy.shouldShow(
                compactOverlayEnabled = AppSettingsRepository(this).isCompactOverlayEnabled(),
                overlayPermissionGranted = BackgroundPlayHelper.canDrawOverlay(this),
                ralneriaInForeground = isRalneRiaInForeground,
            )
        ) {
            PlaybackOverlayService.start(this, currentTitle, playing)
        } else {
            PlaybackOverlayService.stop(this)
        }
    }

    companion object {
        private const val CHANNEL_ID = "ralneria-media3-playback"
        private const val NOTIFICATION_ID = 2001
        private const val SESSION_ID = "ralneria-native-playback"
        private const val REQUEST_OPEN = 2001
        private const val REQUEST_TOGGLE = 2002
        private const val REQUEST_STOP = 2003
        private const val ACTION_PLAYING = "com.ralneria.android.playback.MEDIA3_PLAYING"
        private const val ACTION_PAUSED = "com.ralneria.android.playback.MEDIA3_PAUSED"
        private const val ACTION_TOGGLE = "com.ralneria.android.playback.MEDIA3_TOGGLE"
        private const val ACTION_STOP = "com.ralneria.android.playback.MEDIA3_STOP"
        private const val EXTRA_TITLE = "com.ralneria.android.playback.MEDIA3_TITLE"
        /**
         * Written on the service's main thread and read by the static helpers, which may be called
         * from other threads.
         */
        @Volatile private var runningInstance: Media3PlaybackService? = null

        fun start(context: Context, title: String?) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, Media3PlaybackService::class.java)
                    .setAction(ACTION_PLAYING)
                    .putExtra(EXTRA_TITLE, title?.takeIf { it.isNotBlank() } ?: "RalneRia"),
            )
        }

        fun showPaused(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, Media3PlaybackService::class.java).setAction(ACTION_PAUSED),
            )
        }

        /**
         * Uses stopService rather than ACTION_STOP, so the stop steps in onStartCommand are
         * skipped and cleanup happens in onDestroy.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, Media3PlaybackService::class.java))
        }

        /**
         * Does nothing when no service is running.
         */
        fun refreshOverlay() {
            runningInstance?.synchronizeOverlay()
        }

        /**
         * When no service is running the value is dropped, and a new instance starts again with
         * true.
         */
        fun setRalneRiaInForeground(inForeground: Boolean) {
            runningInstance?.also { service ->
                service.isRalneRiaInForeground = inForeground
                service.synchronizeOverlay()
            }
        }
    }
}
