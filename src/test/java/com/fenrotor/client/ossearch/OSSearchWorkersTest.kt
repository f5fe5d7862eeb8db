/*
 * Robolectric tests of the search-index shortcut workers, with a MockWebServer standing in for the
 * notifications server and the thumbnail host. setUp makes WorkManager run synchronously and
 * routes paths to canned index, results and thumbnail responses. It also points the notifications
 * URL at the server and drains EventStream, so each test sees only its own events. Workers run
 * either directly through TestListenableWorkerBuilder or through WorkManager and its test driver.
 * Results are read from ShortcutManager's dynamic shortcuts, the sync schedule and the recorded
 * metrics.
 */
package com.fenrotor.client.ossearch

import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import androidx.work.Configuration
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.*
import app.device.PreferencesHelper
import com.fenrotor.client.R
import com.fenrotor.client.pushnotification.actions.NotificationActionEndpointWorker
import events.EventStream
import kotlinx.coroutines.runBlocking
import mockwebserver3.*
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class OSSearchWorkersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val shortcuts = app.getSystemService(ShortcutManager::class.java)
    private val workManager get() = WorkManager.getInstance(app)
    private val server = MockWebServer()
    /**
     * Real image bytes from the app's fallback drawable, so a served thumbnail decodes as a
     * bitmap.
     */
    private val png = app.resources.openRawResource(R.drawable.ic_shortcut_fallback).use { it.readBytes() }

    /**
     * An empty thumbnail path leaves the URL empty, giving an item with no thumbnail. Any other
     * path points at this server.
     */
    private fun item(placeId: Long, thumbnail: String) = JSONObject().put("placeId", placeId).put("name", "Place $placeId")
        .put("url", "https://example.com/games/$placeId").put("thumbnailUrl", if (thumbnail.isEmpty()) "" else "http://127.0.0.1:${server.port}$thumbnail")

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The notifications server and thumbnail host: the index, the results of the places asked for, and thumbnails.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.url.encodedPath) {
                "/v1/os-search/index" -> json(JSONObject().put("refreshIntervalSeconds", 3600).put("searchIndexItems",
                    JSONArray(listOf(item(1, "/thumb/a.png"), item(2, "/thumb/a.png"), item(3, "/thumb/gone.png"), item(4, "")))))
                "/v1/os-search/results" -> {
                    // Answers with one item per asked identifier, keyed by its placeId, and always
                    // with the working thumbnail.
                    val asked = JSONObject(request.body!!.utf8()).getJSONArray("items")
                    json(JSONObject().put("items", JSONArray((0 until asked.length()).map {
                        item(asked.getJSONObject(it).getJSONObject("identifier").getLong("placeId"), "/thumb/a.png")
                    })))
                }
                "/thumb/a.png" -> MockResponse.Builder().body(Buffer().write(png)).build()
                else -> MockResponse.Builder().code(404).build()
            }
        }
        // Port 0 lets the system pick a free port; server.port is read only after start.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        PreferencesHelper.getPreferences(app).edit().putString(PreferencesHelper.KEY_NOTIFICATIONS_URL, "http://127.0.0.1:${server.port}").commit()
        EventStream.drain()
    }

    @After
    fun tearDown() = server.close()

    private fun json(body: JSONObject) = MockResponse.Builder().body(body.toString()).build()

    private fun shortcut(id: String) = shortcuts.dynamicShortcuts.single { it.id == id }

    @Test
    fun indexSyncSetsShortcutsWithThumbnailsCountsThemAndWaitsUntilDue() {
        // Calls doWork directly, bypassing WorkManager and its constraints.
        val sync = { runBlocking { TestListenableWorkerBuilder<OSSearchIndexSyncWorker>(app).build().doWork() } }
        val before = System.currentTimeMillis()
        assertEquals(Result.success(), sync())

        assertEquals(listOf("os_search_1", "os_search_2", "os_search_3", "os_search_4"), shortcuts.dynamicShortcuts.map { it.id }.sorted())
        assertEquals(Icon.TYPE_BITMAP, shortcut("os_search_2").icon!!.type)
        assertNull(shortcut("os_search_3").icon)
        assertEquals("https://example.com/games/1", shortcut("os_search_1").intent!!.dataString)
        val next = SearchIndexSyncSchedule.nextAllowedSync(app)
        // The index's refreshIntervalSeconds of 3600 sets the next sync an hour after the run. The
        // exact run time lies between before and now, so both bounds are checked.
        assertTrue(next >= before + 3_600_000 && next <= System.currentTimeMillis() + 3_600_000)
        // Items 1 and 2 share one thumbnail; 3's fails; 4 has none.
        val stats = EventStream.drain().single { it.context == "completed" }.params.associate { it.name to it.value }
        // Three items carry a URL. Items 1 and 2 get a cached icon, item 3's download fails, and
        // items 3 and 4 end up without an icon.
        assertEquals(mapOf("totalItems" to "4", "url" to "3", "cachedThumbnails" to "2", "totalShortcuts" to "4",
            "failedThumbnails" to "1", "missingThumbnails" to "2"), stats)

        val requests = server.requestCount
        // The second run falls before the next allowed sync, so it succeeds without a single
        // request.
        assertEquals(Result.success(), sync())
        assertEquals(requests, server.requestCount)

        // Two free slots take the first two items.
        shadowOf(shortcuts).setMaxShortcutCountPerActivity(2)
        // Resetting the next allowed sync to 0 makes a sync due again at once.
        SearchIndexSyncSchedule.setNextAllowedSync(app, 0)
        assertEquals(Result.success(), sync())
        assertEquals(listOf("os_search_1", "os_search_2"), shortcuts.dynamicShortcuts.map { it.id }.sorted())
    }

    @Test
    fun singleResultFetchStoresItsShortcutRecordsItsMetricsAndFailsWithoutAPlaceId() {
        // The fetch is enqueued as unique work with constraints. The test driver marks them met,
        // and the loop polls every 10 ms for up to 10 seconds until the work finishes.
        OSSearchSingleResultFetchWorker.enqueueFetch(app, 42)
        val work = workManager.getWorkInfosForUniqueWork("fetch_unique_search_result").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        val end = System.currentTimeMillis() + 10_000
        while (!workManager.getWorkInfoById(work.id).get()!!.state.isFinished) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(work.id).get()!!.state)
        assertEquals(Icon.TYPE_BITMAP, shortcut("os_search_42").icon!!.type)
        assertEquals(ShortcutMetrics.ShortcutStats(1, 1, 1, 0, 0, 1), ShortcutMetrics.stats)

        // A worker built without input data has no placeId and fails.
        assertEquals(Result.failure(), runBlocking { TestListenableWorkerBuilder<OSSearchSingleResultFetchWorker>(app).build().doWork() })
    }

    @Test
    fun workNamesKeepOrAppendAsTheirPoliciesSay() {
        fun names(name: String) = workManager.getWorkInfosForUniqueWork(name).get()
        // Each call runs twice to expose the policies. The immediate and periodic syncs keep one
        // entry, a single fetch appends a second, and one action per name and notification stays
        // single.
        repeat(2) {
            OSSearchIndexSyncWorker.scheduleImmediateSync(app)
            OSSearchIndexSyncWorker.schedulePeriodicSync(app)
            OSSearchSingleResultFetchWorker.enqueueFetch(app, 7)
            NotificationActionEndpointWorker.enqueueAction(app, "a", "n1", "https://example.com/a", "")
        }
        assertEquals(1, names("fetch_search_results").size)
        assertEquals(1, names("periodic_fetch_search_results").size)
        assertEquals(2, names("fetch_unique_search_result").size)
        assertEquals(1, names("notification-action-a-n1").size)

        // Cancelling by name must cancel every entry, including the second fetch that was
        // appended.
        OSSearchIndexSyncWorker.cancelImmediateSync(app)
        OSSearchIndexSyncWorker.cancelPeriodicSync(app)
        OSSearchSingleResultFetchWorker.cancelPendingFetch(app)
        assertTrue(listOf("fetch_search_results", "periodic_fetch_search_results", "fetch_unique_search_result")
            .flatMap { names(it) }.all { it.state == WorkInfo.State.CANCELLED })
    }
}
