package com.sydetia.idvpn

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydetia.idvpn.stub.ApiServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/**
 * Runs the app as its host would: the API stand-in on 127.0.0.1 with DATA-WORKERS pointed at it, the
 * VPN allowed as a user would, then ActivityMain launched and driven through [ui].
 */
class AppRun : AutoCloseable {
    val api = ApiServer().start()
    val context: Context = ApplicationProvider.getApplicationContext()
    val ui = ComposeProbe()
    var scenario: ActivityScenario<ActivityMain>? = null

    /** What the app left uncaught on the main thread; on a device each one ends the app. */
    val crashes = mutableListOf<Throwable>()

    init {
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        Utils.savePrefs(context, "DATA-WORKERS", api.url)
        ShadowVpnService.setPrepareResult(null)
    }

    fun prefs(key: String) = Utils.loadPrefs(context, key)

    fun launch(): AppRun {
        // Once the window is up, frames wait for the looper clock (ComposeProbe advances it). By default
        // Robolectric runs each frame at once and moves the clock itself, so an endless animation (the
        // loading spinner) kept launch's idle running frames forever.
        val app = context as Application
        val pauseFrames = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                activity.window.decorView.post { ShadowChoreographer.setPaused(true) }
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }
        framesAtOnce()
        app.registerActivityLifecycleCallbacks(pauseFrames)
        scenario = ActivityScenario.launch(ActivityMain::class.java)
        app.unregisterActivityLifecycleCallbacks(pauseFrames)
        ui.idle()
        return this
    }

    /**
     * Frames run at once again, and the frame left waiting is run: a window shown next gets its first
     * frame, and Compose's frame dispatch is not left waiting for a frame Robolectric drops between tests.
     */
    private fun framesAtOnce() {
        ShadowChoreographer.setPaused(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    override fun close() {
        scenario?.close()
        framesAtOnce()
        api.stop()
        Thread.currentThread().uncaughtExceptionHandler = null
        crashes.firstOrNull()?.let { throw AssertionError("the app crashed", it) }
    }
}
