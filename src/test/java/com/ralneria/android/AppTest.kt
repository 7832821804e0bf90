package com.ralneria.android

import android.app.Application
import android.os.Looper
import android.provider.Settings
import java.time.Duration
import com.ralneria.android.promotion.EndpointProvider
import com.ralneria.android.promotion.SecureAuthTokenStore
import com.ralneria.android.promotion.TokenPair
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        FakeAndroidKeyStore.install()
        TestServer.reset()
        // The app's process-wide singletons would otherwise carry one test's endpoint choice and
        // sign-in into the next, bound to an earlier test's Application.
        clearSingleton(EndpointProvider::class.java, "instance")
        clearSingleton(SecureAuthTokenStore::class.java, "sharedInstance")
    }

    private fun clearSingleton(type: Class<*>, field: String) {
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }

    protected fun signIn(access: String = "access-1", refresh: String = "refresh-1") {
        SecureAuthTokenStore.shared(app).save(TokenPair(access, refresh, "2099-01-01T00:00:00Z", "2099-01-01T00:00:00Z"))
    }

    /**
     * Runs the main looper until [condition] holds, moving the app's clock on by [stepMs] each
     * round so its delays pass; the app's network work finishes off the main thread.
     */
    protected fun waitUntil(stepMs: Long = 20, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // Counted in real sleeps: the app's clock, which the test moves, is no measure here.
        repeat((timeoutMs / 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        }
        fail("condition not met within $timeoutMs ms")
    }
}
