/*
 * Drives pushes end to end under Robolectric and checks what the handler's work leaves behind.
 * push() binds the messaging service to the intent the receiver uses and broadcasts a receive
 * intent carrying the given extras. It then polls WorkManager until the unique handler work has a
 * new entry and every entry has finished. The tests then check the posted notification, the
 * search-results fetch work, the NotificationStore entry and the acknowledgement worker. That
 * worker's POST goes to the MockWebServer stored as the notifications URL.
 */
package com.fenrotor.client.pushnotification

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.*
import app.device.PreferencesHelper
import com.fenrotor.client.pushnotification.ossettingsreporting.NotificationPushAckWorker
import mockwebserver3.*
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import push.NotificationStore
import java.net.InetAddress
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushHandlerWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val server = MockWebServer()
    private val workManager get() = WorkManager.getInstance(app)

    @Before
    fun setUp() {
        // SynchronousExecutor runs enqueued work on the calling thread, so a run finishes without
        // a thread pool in between.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Port 0 lets the system pick a free port; server.port reports it afterwards.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // commit() writes synchronously, so the handler sees the test server's URL on the first
        // push.
        PreferencesHelper.getPreferences(app).edit().putString(PreferencesHelper.KEY_NOTIFICATIONS_URL, "http://127.0.0.1:${server.port}").commit()
    }

    @After
    fun tearDown() = server.close()

    /**
     * A push as the push host broadcasts it to the manifest's receiver, which binds the app's
     * messaging service (Robolectric binds what the test gives it); waits for its worker.
     */
    private fun push(vararg data: Pair<String, String>) {
        val bind = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        val service = Robolectric.buildService(PushMessagingService::class.java, bind).create().get()
        // Robolectric does not resolve bindService by itself; this tells the shadow application
        // which binder to hand back when that intent is bound.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName(app, PushMessagingService::class.java), service.onBind(bind))
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
        data.forEach { intent.putExtra(it.first, it.second) }
        // Counting first lets the loop tell this push's run from runs of an earlier push in the
        // same test, as in the two pushes of the second test.
        val before = workManager.getWorkInfosForUniqueWork("PushHandlerWorkUniqueWork").get().size
        app.sendBroadcast(intent)
        val end = System.currentTimeMillis() + 10_000
        // Loops while no new entry has appeared or any entry is still running. With before = 1, it
        // waits until there are two entries and both have finished.
        while (workManager.getWorkInfosForUniqueWork("PushHandlerWorkUniqueWork").get().let { it.size == before || it.any { !it.state.isFinished } }) {
            // Idling the main looper delivers the broadcast and any main-thread work the receiver
            // or service posts.
            shadowOf(Looper.getMainLooper()).idle()
            // Fails the test after ten seconds instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
        // Every run of the unique work must have succeeded, including runs from earlier pushes.
        assertTrue(workManager.getWorkInfosForUniqueWork("PushHandlerWorkUniqueWork").get().all { it.state == WorkInfo.State.SUCCEEDED })
    }

    @Test
    fun pushIsAcknowledgedDispatchedAndSyncsTheIndexOnHeartbeat() {
        // The only queued response; it answers the acknowledgement POST.
        server.enqueue(MockResponse.Builder().code(204).build())
        push("version" to "2", "notificationType" to "Heartbeat", "notificationId" to "n1", "title" to "Hello", "ack-metadata" to "meta")

        // single() also asserts that exactly one notification was posted.
        val shown = notifications.allNotifications.single()
        assertEquals("Hello", shown.extras.getString("android.title"))
        // A Heartbeat push enqueues the search-results fetch exactly once.
        assertEquals(1, workManager.getWorkInfosForUniqueWork("fetch_search_results").get().size)

        val ack = workManager.getWorkInfosByTag(NotificationPushAckWorker::class.java.name).get().single()
        // The acknowledgement worker waits on its constraints; marking them met lets it run on the
        // synchronous executor and send its request.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(ack.id)
        // takeRequest returns null after the ten-second timeout, so the !! fails the test rather
        // than blocking.
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/v1/push-notifications/receipts", request.url.encodedPath)
        val body = JSONObject(request.body!!.utf8())
        assertEquals("n1", body.getString("notificationId"))
        // The ack-metadata extra reaches the receipt body as pushHandlerMetadata.
        assertEquals("meta", body.getString("pushHandlerMetadata"))
    }

    @Test
    fun unversionedMessageReachesTheReceiverOnlyWithNotificationsEnabled() {
        // The whole payload sits in one message extra with no version key, the unversioned form.
        val message = """{"notificationId":"c1","notificationType":"ChatNewMessage","category":"chat-7","body":"Hi"}"""
        notifications.setNotificationsEnabled(false)
        push("message" to message)
        // With notifications disabled, nothing is shown and nothing is fetched, yet push() still
        // requires the handler work to succeed.
        assertEquals(0, notifications.size())
        assertEquals(0, workManager.getWorkInfosForUniqueWork("fetch_search_results").get().size)

        notifications.setNotificationsEnabled(true)
        push("message" to message)
        assertEquals("Hi", notifications.allNotifications.single().extras.getString("android.text"))
        // The store is keyed by notification type; the category extra of the stored entry comes
        // from the payload's category.
        val stored = NotificationStore.getInstance().getNotifications("ChatNewMessage").single()
        assertEquals("chat-7", stored.getString(NotificationStore.EXTRA_CATEGORY))
        // An unversioned message is stored with an empty version string rather than without the
        // key.
        assertEquals("", stored.getString("EXTRA_NOTIFICATION_VERSION"))
        // Without a notification id, no acknowledgement is enqueued.
        assertEquals(0, workManager.getWorkInfosByTag(NotificationPushAckWorker::class.java.name).get().size)
    }
}
