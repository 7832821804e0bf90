/*
 * Runs as a started service whose only job is to hold one overlay window. Each start intent
 * creates the window on first use and then updates the title or playing text from its extras, so
 * one service handles both opening and updating. The companion keeps the live instance from
 * onCreate until onDestroy. Update calls use it to skip a stopped service, and meter levels go
 * straight to its views without an intent.
 */
package com.ralneria.android.playback

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * The floating compact player: a small window over other apps showing the stream's title, whether
 * it plays, and the left and right audio levels. Media3PlaybackService starts and stops it as
 * PlaybackOverlayVisibilityPolicy decides; the view model feeds it the meter.
 */
class PlaybackOverlayService : Service() {
    /**
     * Null until addOverlay has added the window, and null again after destruction; the lateinit
     * views below are set in the same call, so code that reads them checks this first.
     */
    private var overlay: LinearLayout? = null
    private lateinit var titleView: TextView
    private lateinit var stateView: TextView
    private lateinit var leftMeter: ProgressBar
    private lateinit var rightMeter: ProgressBar

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        runningInstance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (overlay == null) addOverlay()
        // Absent extras leave the current text as it is; updateIfRunning sends only the playing
        // flag, so the title survives.
        intent?.getStringExtra(EXTRA_TITLE)?.let { titleView.text = it }
        if (intent?.hasExtra(EXTRA_PLAYING) == true) {
            stateView.text = if (intent.getBooleanExtra(EXTRA_PLAYING, false)) "正在播放" else "已暂停"
        }
        // If the system kills the service it is not recreated; the next start call brings the
        // window back.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        runningInstance = null
        // A removeView failure is swallowed so the service still finishes tearing down.
        overlay?.let { view -> runCatching { getSystemService(WindowManager::class.java)?.removeView(view) } }
        overlay = null
        super.onDestroy()
    }

    private fun addOverlay() {
        titleView = TextView(this).apply { setTextColor(Color.WHITE); maxLines = 1 }
        stateView = TextView(this).apply { setTextColor(Color.WHITE) }
        leftMeter = meterBar()
        rightMeter = meterBar()
        val view = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(OVERLAY_BACKGROUND)
            setPadding(24, 12, 24, 12)
            addView(titleView)
            addView(stateView)
            addView(leftMeter)
            addView(rightMeter)
        }
        // Looks up the platform's status bar height resource; when no id is found, the offset is
        // computed from 0.
        val statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = if (statusBarId != 0) resources.getDimensionPixelSize(statusBarId) else 0
        // An overlay-type window that never takes key focus, so key input keeps going to the app
        // underneath; adding it needs the draw-over-other-apps permission.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            y = PlaybackOverlayPositionPolicy.topOffset(statusBarHeight)
        }
        getSystemService(WindowManager::class.java)?.addView(view, params)
        overlay = view
    }

    /**
     * Horizontal bars running from 0 to 100, matching the percentage scaling in showMeter.
     */
    private fun meterBar() = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }

    /** Each bar shows the RMS level, with the peak as its secondary progress. */
    private fun showMeter(leftPeak: Float, rightPeak: Float, leftRms: Float, rightRms: Float) {
        if (overlay == null) return
        // Levels are expected from 0 to 1 and scaled to the bars' 0..100; an RMS of 0.42 gives 42
        // and a peak of 0.8 gives 80.
        leftMeter.progress = (leftRms * 100).toInt()
        leftMeter.secondaryProgress = (leftPeak * 100).toInt()
        rightMeter.progress = (rightRms * 100).toInt()
        rightMeter.secondaryProgress = (rightPeak * 100).toInt()
    }

    companion object {
        private const val EXTRA_TITLE = "com.ralneria.android.playback.OVERLAY_TITLE"
        private const val EXTRA_PLAYING = "com.ralneria.android.playback.OVERLAY_PLAYING"
        private const val OVERLAY_BACKGROUND = 0xE60F766E.toInt()

        /**
         * Volatile, so a value set by the service is seen by callers on other threads.
         */
        @Volatile private var runningInstance: PlaybackOverlayService? = null

        fun start(context: Context, title: String, playing: Boolean) {
            context.startService(
                Intent(context, PlaybackOverlayService::class.java)
                    .putExtra(EXTRA_TITLE, title)
                    .putExtra(EXTRA_PLAYING, playing),
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PlaybackOverlayService::class.java))
        }

        /** Changes the shown playing state of a running overlay; never starts one. */
        fun updateIfRunning(context: Context, playing: Boolean) {
            if (runningInstance == null) return
            context.startService(Intent(context, PlaybackOverlayService::class.java).putExtra(EXTRA_PLAYING, playing))
        }

        /** Shows the levels on a running overlay; with no arguments the meter drops to zero. */
        fun updateMeterIfRunning(
            leftPeak: Float = 0f,
            rightPeak: Float = 0f,
            leftRms: Float = 0f,
            rightRms: Float = 0f,
        ) {
            runningInstance?.showMeter(leftPeak, rightPeak, leftRms, rightRms)
        }
    }
}
