/*
 * Exercises the incoming-call path from end to end. A push goes through CallingHandler to the
 * engine listener and into CallStore, statuses from the engine move the call between phases, and
 * the ringing notification is posted with the caller's avatar fetched from the fixture's server.
 * Most tests call callingOn first, because without it a push is dropped. The last test calls
 * loadAvatarWithTimeout directly on an IO scope.
 */
package com.fenrotor.protocols.calling

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.graphics.Bitmap
import calling.ui.CallPhase
import calling.ui.CallStore
import calling.ui.CallingRingActivity
import com.fenrotor.protocols.callingplatforminterface.generated.CallingStatus
import com.fenrotor.protocols.callingplatforminterface.generated.ICallingCoreListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CallingHandlerTest : CallingFixture() {

  @Test
  fun aCallPushIsDroppedWhileCallingIsOff() {
    CallingHandler.onIncomingCallPush(context, """{"callId":"c1"}""", "Ann")
    assertTrue(ShadowLog.getLogsForTag("CallingHandler").any { it.msg == "calling is off; dropping call push" })
    // The engine is never told about the dropped call.
    assertTrue(engineLog().none { it.startsWith("calling receiveIncomingCall") })
  }

  @Test
  fun anIncomingCallRingsWithItsAvatarOnceLoaded() {
    callingOn()
    serveAvatar()
    push("c1", "Ann", 42)
    // The push alone reaches the engine and stores the call as RINGING, but it posts no
    // notification.
    assertTrue(engineLog().contains("calling receiveIncomingCall {\"callId\":\"c1\",\"userId\":42}"))
    assertEquals(CallPhase.RINGING, CallStore.callOrThrow("c1").callState)
    idle()
    assertTrue(notifications().isEmpty())

    // Only the engine's RINGING status starts the avatar load and posts the ring notification.
    engineSays("c1", CallingStatus.RINGING)
    val ring = awaitNotification()
    // The avatar URL ends with the caller's user id.
    assertEquals("/avatar/42", server.takeRequest().target)
    val person = ring.extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person::class.java)!!
    assertEquals("Ann", person.name)
    assertNotNull(person.icon)
    assertNotNull(ring.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java))
    assertNotNull(ring.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java))
    // The full-screen intent opens the ring activity for this call id.
    val screen = shadowOf(ring.fullScreenIntent).savedIntent
    assertEquals(CallingRingActivity::class.java.name, screen.component!!.className)
    assertEquals("c1", screen.getStringExtra("com.fenrotor.protocols.calling.CALL_ID"))
  }

  @Test
  fun aCallRingsWithoutAvatarAfterTheTimeoutOrWithoutUserId() {
    callingOn()
    // With no caller name and no user id, the ring falls back to Unknown caller with no icon, and
    // the server gets no request.
    push("c1", null, null)
    engineSays("c1", CallingStatus.RINGING)
    var person = notifications().single().extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person::class.java)!!
    assertEquals("Unknown caller", person.name)
    assertNull(person.icon)
    assertEquals(0, server.requestCount)

    // Clears the first ring so that the second one is the only notification awaited.
    context.getSystemService(NotificationManager::class.java)!!.cancelAll()
    serveAvatar(delaySeconds = 4)
    push("c2", "Bo", 7)
    val start = System.currentTimeMillis()
    engineSays("c2", CallingStatus.RINGING)
    person = awaitNotification().extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person::class.java)!!
    // The avatar response is held back for 4 seconds; the ring still comes, no sooner than the
    // timeout minus 100 ms of slack, and it has no icon.
    assertTrue(System.currentTimeMillis() - start >= CallingHandler.AVATAR_TIMEOUT_MS - 100)
    assertNull(person.icon)
  }

  @Test
  fun engineStatusesMoveTheCallOngoingMissedOrEnded() {
    callingOn()
    push("c1", "Ann", null)
    engineSays("c1", CallingStatus.RINGING)
    engineSays("c1", CallingStatus.CONNECTED)
    // Connecting removes the ring and makes the call ONGOING, and ENDED then drops the call from
    // the store.
    assertTrue(notifications().isEmpty())
    assertEquals(CallPhase.ONGOING, CallStore.callOrThrow("c1").callState)
    engineSays("c1", CallingStatus.ENDED)
    assertNull(runCatching { CallStore.callOrThrow("c1") }.getOrNull())

    push("c2", "Bea", null)
    engineSays("c2", CallingStatus.RINGING)
    // MISSED replaces the ring with a missed-call notification that names the caller, and drops
    // the call from the store.
    engineSays("c2", CallingStatus.MISSED)
    val missed = notifications().single()
    assertEquals("Missed call", missed.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("You missed a call from Bea", missed.extras.getCharSequence(Notification.EXTRA_TEXT)!!.toString())
    assertNull(runCatching { CallStore.callOrThrow("c2") }.getOrNull())

    push("c3", "Cy", null)
    engineSays("c3", CallingStatus.RINGING)
    // Removing a ringing call withdraws its ring, so the single notification left is the missed
    // call from c2.
    CallingHandler.onCallingRemoved("c3")
    idle()
    assertEquals(1, notifications().size)
  }

  @Test
  fun aRepeatedRingingNeitherRepostsNorRefetches() {
    callingOn()
    serveAvatar()
    push("c1", "Ann", 42)
    engineSays("c1", CallingStatus.RINGING)
    awaitNotification()
    context.getSystemService(NotificationManager::class.java)!!.cancelAll()
    // A second RINGING for the same call must neither post again nor fetch the avatar again; the
    // sleep gives any stray load time to show up.
    engineSays("c1", CallingStatus.RINGING)
    Thread.sleep(100)
    idle()
    assertTrue(notifications().isEmpty())
    assertEquals(1, server.requestCount)
  }

  @Test
  fun anEngineThatThrowsRollsTheStoreBack() {
    // The factory is replaced before callingOn so that the listener it builds throws on
    // receiveIncomingCall.
    CallingHandler.coreListenerFactory = {
      object : ICallingCoreListener() {
        override fun receiveIncomingCall(payload: String) = throw IllegalStateException("engine down")
        override fun answerIncomingCall(callId: String) = Unit
        override fun endCall(callId: String, reason: String) = Unit
      }
    }
    callingOn()
    push("c1", "Ann", null)
    // After the engine throws, the call is not left in the store.
    assertNull(runCatching { CallStore.callOrThrow("c1") }.getOrNull())
  }

  @Test
  fun aDuplicatePushIsDropped() {
    callingOn()
    push("c1", "Ann", null)
    push("c1", "Ann", null)
    // The second push with the same call id never reaches the engine.
    assertEquals(1, engineLog().count { it.startsWith("calling receiveIncomingCall") })
  }

  @Test
  fun loadAvatarWithTimeoutIsNullOnFailureAndOnTimeout() = runBlocking {
    val scope = CoroutineScope(Dispatchers.IO)
    // A loader that throws gives null, and a loader that delays for 5 seconds runs past the
    // timeout and also gives null.
    assertNull(CallingHandler.loadAvatarWithTimeout(scope) { throw java.io.IOException("no avatar") })
    assertNull(CallingHandler.loadAvatarWithTimeout(scope) { delay(5000); Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) })
  }
}
