/*
 * Keeps app settings in private shared preferences and mirrors them in a StateFlow for observers.
 * Each setter writes one key with apply(), then rereads every key through loadState() and
 * publishes the fresh snapshot. Setters are synchronized on the instance, so concurrent calls
 * publish their snapshots one at a time. The toggle getters and the guide check read preferences
 * directly rather than the flow.
 */
package com.ralneria.android.account

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppSettingsRepository(
    context: Context,
) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )
    /**
     * Seeded from preferences at construction, so the first collector sees stored values rather
     * than defaults.
     */
    private val stateFlow = MutableStateFlow(loadState())
    val state: StateFlow<AppSettingsState> = stateFlow.asStateFlow()

    @Synchronized
    fun setTheme(theme: LocalThemeMode) {
        preferences.edit()
            .putString(KEY_THEME, theme.name)
            .apply()
        // Rereading right after apply() works because apply() updates the in-memory preferences at
        // once, even though the disk write is asynchronous.
        stateFlow.value = loadState()
    }

    @Synchronized
    fun setBackgroundPlaybackEnabled(enabled: Boolean) {
        preferences.edit()
            .putBoolean(KEY_BACKGROUND_PLAYBACK, enabled)
            .apply()
        stateFlow.value = loadState()
    }

    @Synchronized
    fun setCompactOverlayEnabled(enabled: Boolean) {
        preferences.edit()
            .putBoolean(KEY_COMPACT_OVERLAY, enabled)
            .apply()
        stateFlow.value = loadState()
    }

    /**
     * The default here must stay true to match loadState(), or direct reads and the flow would
     * disagree on a fresh install.
     */
    fun isBackgroundPlaybackEnabled(): Boolean {
        return preferences.getBoolean(KEY_BACKGROUND_PLAYBACK, true)
    }

    fun isCompactOverlayEnabled(): Boolean {
        return preferences.getBoolean(KEY_COMPACT_OVERLAY, true)
    }

    @Synchronized
    fun dismissBackgroundGuide() {
        preferences.edit()
            .putLong(KEY_BACKGROUND_GUIDE_DISMISSED_AT, System.currentTimeMillis())
            .apply()
        stateFlow.value = loadState()
    }

    fun shouldShowBackgroundGuide(now: Long = System.currentTimeMillis()): Boolean {
        val dismissedAt = preferences.getLong(KEY_BACKGROUND_GUIDE_DISMISSED_AT, 0L)
        // A zero or negative stamp means show now; otherwise the wait is 72 hours (259,200,000
        // ms), e.g. dismissed at 1,000 and now 259,201,000 gives exactly the cooldown, so it shows
        // again.
        return dismissedAt <= 0L || now - dismissedAt >= GUIDE_COOLDOWN_MS
    }

    private fun loadState(): AppSettingsState {
        // A stored name that no longer matches an enum value makes valueOf throw; runCatching
        // turns that into SYSTEM, as does a missing key.
        val theme = preferences.getString(KEY_THEME, null)
            ?.let { stored ->
                runCatching { LocalThemeMode.valueOf(stored) }.getOrNull()
            }
            ?: LocalThemeMode.SYSTEM

        return AppSettingsState(
            theme = theme,
            backgroundPlaybackEnabled = preferences.getBoolean(KEY_BACKGROUND_PLAYBACK, true),
            compactOverlayEnabled = preferences.getBoolean(KEY_COMPACT_OVERLAY, true),
            backgroundGuideDismissedAt = preferences.getLong(KEY_BACKGROUND_GUIDE_DISMISSED_AT, 0L),
        )
    }

    private companion object {
        const val PREFERENCES_NAME = "ralneria-settings"
        const val KEY_THEME = "theme"
        const val KEY_BACKGROUND_PLAYBACK = "background-playback"
        const val KEY_COMPACT_OVERLAY = "compact-overlay"
        const val KEY_BACKGROUND_GUIDE_DISMISSED_AT = "background-guide-dismissed-at"
        const val GUIDE_COOLDOWN_MS = 72L * 60L * 60L * 1000L
    }
}
