package com.ralneria.android

import android.app.Application
import android.os.Looper
import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import com.ralneria.android.promotion.EndpointProvider
import com.ralneria.android.promotion.SecureAuthTokenStore
import com.ralneria.android.promotion.TokenPair
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Base of the Robolectric tests: a clean server, no stored sign-in, and a way to wait. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val server = TestServer

    @Before
    fun resetAppState() {
        // Without this a running animation would carry the clock, and the app's timers with it,
        // forward on its own.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // The token store needs an "AndroidKeyStore" provider before any test touches it. Later
        // calls to install() return at once.
        FakeAndroidKeyStore.install()
        TestServer.reset()
        // Process-wide singletons (the app's endpoint choice and sign-in, the view-model factory)
        // would otherwise carry an earlier test's Application into this one.
        clearSingleton(EndpointProvider::class.java, "instance")
        clearSingleton(SecureAuthTokenStore::class.java, "sharedInstance")
        // These are private field names found by reflection. If one is renamed, setup fails with
        // NoSuchFieldException.
        clearSingleton(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance")
    }

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /** Starts the app as a user does; the activity is closed again after the test. */
    protected fun launchApp(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }

    /**
     * Closing the activity ends its composition, and the idle lets its last frame run, so no
     * half-scheduled frame is left for the next test's composition to wait on.
     */
    @After
    fun closeApp() {
        // Each close is wrapped, so an activity the test already stopped or destroyed does not
        // fail the teardown.
        launched.forEach { controller -> runCatching { controller.pause().stop().destroy() } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun clearSingleton(type: Class<*>, field: String) {
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }

    protected fun signIn(access: String = "access-1", refresh: String = "refresh-1") {
        // Far-future expiries keep the stored tokens from reading as expired.
        SecureAuthTokenStore.shared(app).save(TokenPair(access, refresh, "2099-01-01T00:00:00Z", "2099-01-01T00:00:00Z"))
    }

    /**
     * Runs the main looper until [condition] holds, moving the app's clock on by [stepMs] each
     * round so its delays pass; the app's network work finishes off the main thread.
     */
    protected fun waitUntil(stepMs: Long = 20, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // Counted in real sleeps: the app's clock, which the test moves, is no measure here. Each
        // round moves the clock first, so a frame lays out what the last action changed.
        repeat((timeoutMs / 10).toInt()) {
            // With the defaults this runs up to 1000 rounds. Each round moves the app's clock 20
            // ms, up to 20 s in all, against about 10 s of real sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not met within $timeoutMs ms")
    }
}
