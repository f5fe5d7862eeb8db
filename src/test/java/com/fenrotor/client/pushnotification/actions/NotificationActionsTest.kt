package com.fenrotor.client.pushnotification.actions

import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.*
import androidx.work.workDataOf
import app.device.PreferencesHelper
import events.EventStream
import kotlinx.coroutines.runBlocking
import mockwebserver3.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import push.PushTokenStore
import sj.UrlDomainValidator
import wj.PushMessageDispatcher
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class NotificationActionsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val server = MockWebServer()

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // The endpoint answers with the status code its path names: /status/503 -> 503.
        server.dispatcher = object : Dispatcher() {
            // For example, /status/204 is answered with 204 and /status/302 with 302.
            override fun dispatch(request: RecordedRequest) =
                MockResponse.Builder().code(request.url.pathSegments.last().toInt()).build()
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // Setting the app domain to the server's host makes status() URLs pass the worker's domain
        // check, while elsewhere.test fails it.
        PreferencesHelper.getPreferences(app).edit().putString(PreferencesHelper.KEY_APP_DOMAIN, "127.0.0.1").commit()
        // Empties events left by earlier tests, so the later drain sees only this test's events.
        EventStream.drain()
    }

    @After
    fun tearDown() = server.close()

    /**
     * Builds a URL whose last segment is the status the dispatcher will return.
     */
    private fun status(code: Int) = "http://127.0.0.1:${server.port}/status/$code"

    @Test
    fun actionCancelsItsNotificationUpdatesTheGroupEnqueuesThePostAndLogs() {
        // The stored token is what the actionTaken event reports as token.
        PushTokenStore().setToken(app, "GcmPlatform", "token-1")
        // The action body is itself JSON, escaped inside the actions array string.
        val actions = """[{"id":"accept","title":"Accept","url":"${status(200)}","body":"{\"ok\":1}"}]"""
        val dispatcher = PushMessageDispatcher()
        dispatcher.dispatch(app, mapOf("version" to "2", "notificationId" to "n1", "notificationType" to "FriendRequest", "groupId" to "g", "actions" to actions))
        // A second notification in group g, without actions.
        dispatcher.dispatch(app, mapOf("version" to "2", "notificationId" to "n2", "groupId" to "g"))
        // Three: n1, n2 and the group summary tagged g.
        assertEquals(3, manager.activeNotifications.size)

        // Returns the first action button of the notification tagged with that id, or null when it
        // has none.
        fun actionOf(tag: String) = manager.activeNotifications.single { it.tag == tag }.notification.actions?.firstOrNull()
        // Fires the action's PendingIntent; the idle on the next line delivers it.
        actionOf("n1")!!.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        // n2 keeps the group's summary; once n2 goes too, the summary goes with it.
        assertEquals(listOf("g", "n2"), manager.activeNotifications.map { it.tag }.sorted())
        // The unique work name joins the action id and the notification id: accept and n1.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("notification-action-accept-n1").get().size)
        val event = EventStream.drain().single { it.context == "actionTaken" }
        val params = event.params.associate { it.name to it.value }
        assertEquals("accept", params["actionId"])
        assertEquals("token-1", params["token"])
        // The action was handled without bringing the app to the front.
        assertEquals("false", params["openedClient"])

        // Replays n2's content intent, unwrapped from its PendingIntent through the shadow;
        // afterwards both n2 and the summary are gone.
        NotificationIntentHandler.handleIntent(app, shadowOf(manager.activeNotifications.single { it.tag == "n2" }.notification.contentIntent).savedIntent, true)
        assertEquals(0, manager.activeNotifications.size)
    }

    @Test
    fun actionPostSucceedsOn2xxRetriesOn5xxFailsOtherwiseAndOffTheAppDomain() {
        // Runs doWork directly inside runBlocking, outside WorkManager, so each Result is returned
        // as the worker produced it.
        fun run(url: String) = runBlocking {
            TestListenableWorkerBuilder<NotificationActionEndpointWorker>(app)
                .setInputData(workDataOf("action-url" to url, "action-body" to "{\"ok\":1}")).build().doWork()
        }
        // A 2xx answer is a success.
        assertEquals(Result.success(), run(status(204)))
        // The first recorded request shows that the worker POSTs the body unchanged.
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("{\"ok\":1}", request.body!!.utf8())
        // A 5xx answer asks for a retry.
        assertEquals(Result.retry(), run(status(503)))
        assertEquals(Result.failure(), run(status(404)))
        // A redirect counts as a failure and is not followed.
        assertEquals(Result.failure(), run(status(302)))
        assertEquals(Result.failure(), run("http://elsewhere.test/status/200"))
        // Four requests, for 204, 503, 404 and 302; the off-domain URL never reached the network.
        assertEquals(4, server.requestCount)
    }

    @Test
    fun domainCheckAllowsTheAppDomainAndHostsUnderItOnly() {
        // The exact domain, matched case-insensitively, and subdomains at any depth are allowed.
        for (url in listOf("https://example.com/a", "https://www.EXAMPLE.com/a", "https://a.b.example.com")) {
            assertTrue(url, UrlDomainValidator.isAllowed(Uri.parse(url), "example.com"))
        }
        // These are rejected: a host merely ending in the same letters, the domain used as the
        // prefix of another host, the domain appearing only in the path, and a URL with no host.
        for (url in listOf("https://badexample.com", "https://example.com.evil.test", "https://evil.test/example.com", "/relative")) {
            assertFalse(url, UrlDomainValidator.isAllowed(Uri.parse(url), "example.com"))
        }
    }
}
