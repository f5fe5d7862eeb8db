/*
 * Launches with a local server as the event-stream endpoint and queues one event. It then stops
 * the activity and checks three things: the event was uploaded, the engine's push session stopped,
 * and later events are not kept. It also checks that exactly one telemetry flush job is queued.
 * The test WorkManager must exist before the startup provider runs.
 */
package com.fenrotor.client.startup

import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.device.PreferencesHelper
import com.fenrotor.client.analytics.TelemetryFlushWorker
import events.EventStream
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.TimeUnit
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The app leaving (its process stops): a fresh process, so its crash flag observer is this activity's. */
class GameLeaveProcessTest : GameActivityFixture() {

    @Test
    fun leavingFlushesAndStopsTheUploaderAndSchedulesTheTelemetryFlush() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
        // The server holds one empty 200 response, and port 0 picks a free port. Its URL is stored
        // before launch so the uploader posts there.
        MockWebServer().use { server ->
            server.enqueue(MockResponse())
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            PreferencesHelper.getPreferences(context).edit()
                .putString(PreferencesHelper.KEY_EVENT_STREAM_URL, server.url("/v1/events").toString()).commit()
            flags("GameActivityFeaturesEnabled", "TelemetryFlushEnabled", "TelemetryFlushOnStopEnabled")
            launch()
            EventStream.sendEvent("before", "leave", emptyList(), false)
            controller.pause().stop()
            // One second covers ProcessLifecycleOwner's delayed stop dispatch.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

            // takeRequest waits up to 10 seconds. A null from a timeout fails at the !!.
            assertTrue(server.takeRequest(10, TimeUnit.SECONDS)!!.body!!.utf8().contains("\"target\":\"before\""))
            assertTrue("stopPushNotificationSession()" in engine())
            EventStream.sendEvent("after", "leave", emptyList(), false)
            // Sent after the stop, so an empty drain shows the stream no longer keeps events.
            assertTrue(EventStream.drain().isEmpty())
            // single() also fails if the unique work was enqueued more than once.
            val flush = WorkManager.getInstance(context).getWorkInfosForUniqueWork(TelemetryFlushWorker.WORK_NAME).get()
            assertEquals(WorkInfo.State.ENQUEUED, flush.single().state)
        }
    }
}
