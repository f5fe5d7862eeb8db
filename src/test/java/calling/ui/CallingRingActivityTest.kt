/*
 * Robolectric tests of the incoming-call ring screen and the notification that opens it, built on
 * CallingFixture's helpers. ringing drives the fixture from calling enabled through the push and
 * the engine's RINGING status to a posted notification. ringScreen then opens the activity with
 * the exact intent held in that notification's full-screen PendingIntent. The tests check that
 * answering or declining, from the screen or from the notification's actions, reaches the engine
 * and closes the screen. They also check how the open-app intent picks its target.
 */
package calling.ui

import android.app.ActivityManager
import android.app.Notification
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.device.AppIntents
import com.fenrotor.client.R
import com.fenrotor.protocols.calling.CallingFixture
import com.fenrotor.protocols.callingplatforminterface.generated.CallingStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask

@RunWith(RobolectricTestRunner::class)
class CallingRingActivityTest : CallingFixture() {

  // The ringing screen as the notification's full-screen intent opens it.
  private fun ringScreen(ring: Notification) =
    Robolectric.buildActivity(CallingRingActivity::class.java, shadowOf(ring.fullScreenIntent).savedIntent).setup().get()

  /**
   * An avatar is served only when a user id is given; with null no avatar is fetched. The engine
   * must report RINGING before a notification is awaited.
   */
  private fun ringing(callId: String, caller: String, userId: Long?): Notification {
    callingOn()
    userId?.let { serveAvatar() }
    push(callId, caller, userId)
    engineSays(callId, CallingStatus.RINGING)
    return awaitNotification()
  }

  @Test
  fun theRingScreenShowsTheCallerAndClosesWhenTheCallEnds() {
    val screen = ringScreen(ringing("c1", "Ann", 42))
    assertEquals("Ann", screen.findViewById<TextView>(R.id.caller_name_text)!!.text.toString())
    val avatar = screen.findViewById<ImageView>(R.id.caller_avatar)!!.drawable
    // assertSame proves the view shows the very bitmap object held in CallStore.
    assertSame(CallStore.callOrThrow("c1").avatar, (avatar as BitmapDrawable).bitmap)
    assertFalse(screen.isFinishing)
    // The engine cancelling the call is enough to finish an open ring screen.
    engineSays("c1", CallingStatus.CANCELED)
    assertTrue(screen.isFinishing)

    // Started with an empty intent, the screen has no call to show and finishes at once.
    val empty = Robolectric.buildActivity(CallingRingActivity::class.java, Intent()).setup().get()
    assertTrue(empty.isFinishing)
  }

  @Test
  fun answeringOrDecliningOnTheScreenReachesTheEngine() {
    val screen = ringScreen(ringing("c1", "Ann", null))
    screen.findViewById<View>(R.id.answer_button)!!.performClick()
    assertTrue(engineLog().contains("calling answerIncomingCall c1"))
    assertTrue(screen.isFinishing)
    // Idling runs the main-looper work queued by the answer, so the stored phase reads ONGOING
    // only after it.
    idle()
    assertEquals(CallPhase.ONGOING, CallStore.callOrThrow("c1").callState)

    val second = ringScreen(ringing("c2", "Bo", null))
    second.findViewById<View>(R.id.decline_button)!!.performClick()
    assertTrue(engineLog().contains("calling endCall c2 NativeEndAction"))
    assertTrue(second.isFinishing)
  }

  @Test
  fun answeringOrDecliningFromTheNotificationReachesTheEngineAndClosesTheScreen() {
    var ring = ringing("c1", "Ann", null)
    var screen = ringScreen(ring)
    // Fires the answer action stored in the notification's extras, as a tap on it would.
    ring.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!.send()
    idle()
    assertTrue(engineLog().contains("calling answerIncomingCall c1"))
    assertTrue(screen.isFinishing)
    assertTrue(notifications().isEmpty())

    ring = ringing("c2", "Bo", null)
    screen = ringScreen(ring)
    ring.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!.send()
    idle()
    assertTrue(engineLog().contains("calling endCall c2 NativeEndAction"))
    // For a decline, the test feeds the engine's DECLINED status before checking that the screen
    // closed and the notification is gone.
    engineSays("c2", CallingStatus.DECLINED)
    assertTrue(screen.isFinishing)
    assertTrue(notifications().isEmpty())
  }

  @Test
  fun theOpenAppIntentReusesARunningGameTaskElseLaunchesTheApp() {
    // With no app tasks, the intent is a launcher main intent for this package in a new task.
    var open = CallNotifications.createOpenAppIntent(context)
    assertEquals(Intent.ACTION_MAIN, open.action)
    assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER))
    assertEquals(context.packageName, open.`package`)
    assertTrue(open.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

    val game = ComponentName(context, AppIntents.MAIN_ACTIVITY)
    // A running task whose base activity is the main activity makes the intent target that
    // component instead.
    val task = ShadowAppTask.newInstance()
    shadowOf(task).setTaskInfo(ActivityManager.RecentTaskInfo().apply { isRunning = true; baseActivity = game })
    shadowOf(context.getSystemService(ActivityManager::class.java)).setAppTasks(listOf(task))
    open = CallNotifications.createOpenAppIntent(context)
    assertEquals(game, open.component)
    assertTrue(open.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }
}
