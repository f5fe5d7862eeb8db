package com.fenrotor.protocols.calling

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.util.Base64
import org.robolectric.RuntimeEnvironment
import app.device.PreferencesHelper
import calling.ui.CallNotifications
import com.fenrotor.gloop.Loader
import com.fenrotor.protocols.callingplatforminterface.generated.CallingState
import com.fenrotor.protocols.callingplatforminterface.generated.CallingStatus
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.InetAddress

/** Calling on, as the engine would have it, with the avatar server on 127.0.0.1. */
abstract class CallingFixture {
  protected val context: Application = RuntimeEnvironment.getApplication()
  protected val server = MockWebServer()
  /**
   * Saved when the fixture is built so that stopCalling can restore it after a test replaces the
   * factory.
   */
  private val engine = CallingHandler.coreListenerFactory

  @Before
  fun startCalling() {
    server.start(InetAddress.getByName("127.0.0.1"), 0)
    PreferencesHelper.getPreferences(context).edit()
      .putString(PreferencesHelper.KEY_AVATAR_URL, server.url("/avatar").toString()).commit()
    shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    Loader.get().load()
  }

  @After
  fun stopCalling() {
    CallingHandler.coreListenerFactory = engine
    CallingHandler.resetForTest()
    server.close()
  }

  // isCallingEnabled() is false by the code's own word, so setup() stops at its gate: this does
  // what setup() does past it (channels, the store observer, the engine listener).
  protected fun callingOn() {
    val handler = CallingHandler::class.java
    // appContext is set as a static field, hence the null receiver.
    handler.getDeclaredField("appContext").apply { isAccessible = true }.set(null, context)
    CallNotifications.createChannels(context)
    handler.getDeclaredMethod("followCalls", Context::class.java)
      .apply { isAccessible = true }.invoke(CallingHandler, context)
    handler.getDeclaredField("coreListener").apply { isAccessible = true }
      .set(null, CallingHandler.coreListenerFactory(CallingHandler))
  }

  /**
   * Each call queues one response, and responses are served in order; headersDelay holds back the
   * response headers by delaySeconds, which lets a test outlast the avatar timeout.
   */
  protected fun serveAvatar(delaySeconds: Long = 0) = server.enqueue(
    MockResponse.Builder().body(Buffer().write(Base64.decode(PNG, Base64.DEFAULT)))
      .headersDelay(delaySeconds, java.util.concurrent.TimeUnit.SECONDS).build(),
  )

  /**
   * Builds the push JSON and adds userId only when one is given: push("c1", "Ann", 42) sends
   * {"callId":"c1","userId":42}, and a null userId leaves just the call id. The !! fails the test
   * if the payload is rejected.
   */
  protected fun push(callId: String, caller: String?, userId: Long?) =
    CallingHandler.forwardIncomingCallToEngine(
      context,
      IncomingCallData.from("""{"callId":"$callId"${userId?.let { ",\"userId\":$it" } ?: ""}}""", caller)!!,
    )

  protected fun engineSays(callId: String, status: CallingStatus) {
    CallingHandler.onCallingStateChange(CallingState(callId, status))
    // Idles so that main-thread work started by the status change has run before the caller
    // asserts.
    idle()
  }

  protected fun engineLog(): List<String> = ShadowLog.getLogsForTag("EngineStub").map { it.msg }

  protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

  protected fun notifications(): List<Notification> =
    shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

  /** Idles the main thread until a notification is up (the avatar load runs on IO threads). */
  protected fun awaitNotification(timeoutMs: Long = 5000): Notification {
    val deadline = System.currentTimeMillis() + timeoutMs
    // Polls every 20 ms and idles the main looper each round so that work posted back from the IO
    // threads can run, then returns the first notification found.
    while (System.currentTimeMillis() < deadline) {
      idle()
      notifications().firstOrNull()?.let { return it }
      Thread.sleep(20)
    }
    throw AssertionError("no notification after $timeoutMs ms")
  }

  companion object {
    // a 4x4 PNG
    const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGNQSDgARwzEcQD+QxQB7BidQwAAAABJRU5ErkJggg=="
  }
}
