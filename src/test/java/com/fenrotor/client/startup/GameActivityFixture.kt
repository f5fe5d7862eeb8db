/*
 * Base class for the game-activity tests. launch() sets controller, and only then do activity and
 * helper resolve. The read helpers (logs, engine, events, dialogText, view) inspect what a test
 * caused. events() and the @Before hook both drain the process-wide EventStream, so a test sees
 * only its own events. reset() runs after every test and undoes the process-wide changes: the
 * controller, flags, session, upgrade status and the EventStream switch.
 */
package com.fenrotor.client.startup

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.TextView
import app.device.IdIds
import app.device.PreferencesHelper
import app.flags.FeatureFlags
import com.fenrotor.client.AppUpgradeChecker
import events.EventStream
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import session.UserSession

/**
 * Starts MainGameActivity as the launcher does (create, start, resume, shown) with the engine
 * stand-in, and reads what the engine ("EngineStub"), the app's log and its event stream got.
 * Process-wide state that a test changes is put back after it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class GameActivityFixture {
    val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Set by launch or directly by a test. activity and helper throw until it is set.
     */
    lateinit var controller: ActivityController<MainGameActivity>
    val activity: MainGameActivity get() = controller.get()
    val helper: NativeHelper get() = activity.nativeHelper

    @Before
    fun emptyTheEventStream() {
        EventStream.drain()
    }

    @After
    fun reset() {
        // Tests that never launch leave controller unset, so closing it unguarded would throw.
        if (::controller.isInitialized) controller.close()
        FeatureFlags.get().clear()
        UserSession.getInstance().logout()
        AppUpgradeChecker.getInstance().setStatus(AppUpgradeChecker.Status())
        EventStream.setEnabled(true)
    }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): MainGameActivity {
        // visible() after resume attaches the window, which insets and findViewById need. idle()
        // then runs whatever the lifecycle posted to the main looper.
        controller = Robolectric.buildActivity(MainGameActivity::class.java, intent).create().start().resume().visible()
        idle()
        return activity
    }

    /**
     * Each name maps to the string "true", not a boolean. For example, flags("A", "B") loads
     * {"A":"true","B":"true"}.
     */
    fun flags(vararg names: String) = FeatureFlags.get().load(JSONObject(names.associateWith { "true" }), false)

    fun settings(vararg on: Pair<String, Boolean>) =
        PreferencesHelper.getPreferences(context).edit().apply { on.forEach { putBoolean(it.first, it.second) } }.commit()

    /** The orientation requestOrientationAsDefault applies with only these settings on. */
    fun defaultOrientation(vararg on: String): Int {
        // All four preferences are written every time, true only for the names in on. This way a
        // previous call's settings never leak: defaultOrientation("portrait_mode") writes
        // portrait_mode=true and the other three false. Presetting BEHIND means a BEHIND result
        // shows requestOrientationAsDefault left the orientation alone.
        settings(*listOf("full_vr_experience", "orientation_locked", "any_orientation", "portrait_mode").map { it to (it in on) }.toTypedArray())
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND
        activity.requestOrientationAsDefault()
        idle()
        return activity.requestedOrientation
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds (work of other threads posts to it). */
    fun waitFor(condition: () -> Boolean) {
        // The deadline is 10 seconds. The condition is checked before each sleep, so one that
        // already holds returns without idling. Otherwise the loop idles every 20 ms to run work
        // that other threads posted, and throws IllegalStateException("timed out") once past the
        // deadline.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }

    /**
     * Messages logged under the tag, in logging order.
     */
    fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    fun engine() = logs("EngineStub")

    /**
     * Draining empties the stream, so a second call returns only newer events. Each entry reads as
     * target/context, for example "pushNotification/clicked".
     */
    fun events() = EventStream.drain().map { "${it.target}/${it.context}" }

    /**
     * Null when no dialog has been shown or it has no message view.
     */
    fun dialogText() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    fun view(id: Int) = activity.findViewById<View>(id)

    fun splash() = view(IdIds.loading_layout).visibility

    /**
     * rootWindowInsets exists only for an attached window, so this needs launch() first.
     */
    fun barsShown() = activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars())

    /** The activity's content: the game's frame, then the banner once shown. */
    fun content(index: Int): View? = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(index)
}
