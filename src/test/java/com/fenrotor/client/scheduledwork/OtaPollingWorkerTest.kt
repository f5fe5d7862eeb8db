/*
 * Tests periodic OTA polling, both its scheduling from feature flags and its runs. A single
 * MockWebServer acts as the config endpoint and the asset delivery host. Its dispatcher records
 * every request target, answers /config with configStatus and config, and answers /v1/asset/ with
 * a body built from the query, so a blob's content shows which asset and version were requested.
 * connectionOpener is swapped so the worker's bound-network connections reach the local server,
 * and tearDown restores it. schedule() loads flags, schedules the unique background_ota_polling
 * work and reads its WorkSpec to check interval, constraints, backoff and input; run() executes a
 * separate worker directly with that input.
 */
package com.fenrotor.client.scheduledwork

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.BackoffPolicy
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.device.PreferencesHelper
import app.flags.FeatureFlags
import events.EventStream
import java.io.File
import java.net.InetAddress
import java.net.URL
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class OtaPollingWorkerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Synchronized, because the server thread appends targets while the test thread reads them.
     */
    private val requests = java.util.Collections.synchronizedList(mutableListOf<String>())
    private var configStatus = 200
    /**
     * The default config lists one asset, id 7 at version 3; tests reassign it before running.
     */
    private var config = """[{"assetId":7,"assetVersion":3,"maxAppVersion":"9","tryoutName":"t"}]"""
    /**
     * Kept so tearDown can restore the opener that setUp replaces.
     */
    private val defaultOpener = OtaPollingWorker.connectionOpener
    private val prefs get() = OtaConfigHandler.getOtaPrefs(context)
    private val blobDir get() = File(context.filesDir, "appData/OTAWorkerBlobs")

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        EventStream.setEnabled(true)
        EventStream.drain()
        // The config and asset delivery servers: the config array, and the blob named by the query.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The target is the path plus query, for example /config?version=1.
                requests += request.target
                val url = request.url
                // For an asset request such as /v1/asset/?=7&version=3, the body is blob-7-3; the
                // asset id travels in a query parameter with an empty name.
                return when (url.encodedPath) {
                    "/config" -> MockResponse(configStatus, Headers.headersOf(), config)
                    "/v1/asset/" -> MockResponse(200, Headers.headersOf(),
                        "blob-${url.queryParameter("")}-${url.queryParameter("version")}")
                    else -> MockResponse(404, Headers.headersOf(), "")
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The worker's bound-network hook reaches the asset delivery host on this machine.
        OtaPollingWorker.connectionOpener = { _, url -> URL("http", "127.0.0.1", server.port, url.file).openConnection() }
        val base = "http://127.0.0.1:${server.port}"
        // The config URL carries version=1, and the base URL with its trailing slash serves
        // assets.
        OtaConfigHandler.saveOtaConfigState("Widgets", "$base/config?version=1", "PatchKey", "user1", "$base/")
    }

    @After
    fun tearDown() {
        OtaPollingWorker.connectionOpener = defaultOpener
        FeatureFlags.get().clear()
        server.close()
    }

    private fun schedule(vararg flags: Pair<String, String>): WorkSpec {
        // OtaPollingEnabled is always true, with any extra flags spread in after it.
        FeatureFlags.get().load(JSONObject(mapOf("OtaPollingEnabled" to "true", *flags)), false)
        OtaPollingWorker.scheduleOtaPolling(context)
        // WorkInfo does not expose interval, constraints or backoff, so the WorkSpec is read from
        // WorkManager's database by the periodic work's id.
        return WorkManagerImpl.getInstance(context).workDatabase.workSpecDao().getWorkSpec(periodicWork().id.toString())!!
    }

    private fun periodicWork(): WorkInfo =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork("background_ota_polling").get().single()

    /**
     * The input the scheduler built with both flags from schedule and bound network turned on.
     */
    private fun scheduledInput() = schedule("OtaPollingFlagsFromScheduleEnabled" to "true", "BindNetworkEnabled" to "true").input

    /**
     * attempt sets the run attempt count so the retry limit can be reached; the shadow network
     * makes the worker take its bound-network path.
     */
    private fun run(input: Data, attempt: Int = 0) = runBlocking {
        TestListenableWorkerBuilder.from(context, OtaPollingWorker::class.java)
            .setInputData(input).setRunAttemptCount(attempt).setNetwork(ShadowNetwork.newInstance(1))
            .build().doWork()
    }

    /**
     * Keeps only event targets, draining the stream on each call.
     */
    private fun events() = EventStream.drain().map { it.target }

    @Test
    fun schedulingEnqueuesPeriodicWorkAndTheFlagOffCancelsItInTheForegroundOnly() {
        val spec = schedule("OtaPollingFlagsFromScheduleEnabled" to "true", "BindNetworkEnabled" to "true",
            "OtaPollingIntervalMinutes" to "120", "OtaPollingUnmeteredOnly" to "true")
        // 120 minutes is 7,200,000 ms.
        assertEquals(120 * 60_000L, spec.intervalDuration)
        assertEquals(NetworkType.UNMETERED, spec.constraints.requiredNetworkType)
        assertTrue(spec.constraints.requiresBatteryNotLow() && spec.constraints.requiresStorageNotLow())
        assertEquals(BackoffPolicy.EXPONENTIAL, spec.backoffPolicy)
        assertEquals(10_000L, spec.backoffDelayDuration)
        assertTrue(spec.input.getBoolean("flags_from_schedule", false) && spec.input.getBoolean("bind_network", false))
        // Neither value is set by a flag here; both are 3 by default.
        assertEquals(3, spec.input.getInt("max_retry_attempts", 0))
        assertEquals(3, spec.input.getInt("inactivity_days", 0))
        val keyValues = PreferencesHelper.getKeyValues(context)
        assertTrue(keyValues.getBoolean("ota_polling_scheduled", false))
        // Scheduling records the last startup time as now, checked to within a minute.
        assertTrue(System.currentTimeMillis() - keyValues.getLong("last_startup_time", 0) < 60_000)

        FeatureFlags.get().load(JSONObject().put("OtaPollingEnabled", "false"), false)
        // With the flag off while the app is in the background, the work stays enqueued.
        OtaPollingWorker.scheduleOtaPolling(context)
        assertEquals(WorkInfo.State.ENQUEUED, periodicWork().state)

        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Foregrounds the process; finally puts it back to CREATED even if scheduling throws.
        lifecycle.currentState = Lifecycle.State.STARTED
        try {
            OtaPollingWorker.scheduleOtaPolling(context)
        } finally {
            lifecycle.currentState = Lifecycle.State.CREATED
        }
        assertEquals(WorkInfo.State.CANCELLED, periodicWork().state)
        // The default passed is true, so false shows the marker was explicitly cleared.
        assertFalse(keyValues.getBoolean("ota_polling_scheduled", true))
        assertTrue("ota_polling_worker_flag_disabled_foreground_cancelled" in events())
    }

    @Test
    fun aRunDownloadsANewBlobAndSkipsAVersionAlreadyPendingOrCached() {
        val input = scheduledInput()
        assertEquals(ListenableWorker.Result.success(), run(input))
        // The first run fetches the config, then asset 7 at version 3.
        assertEquals(listOf("/config?version=1", "/v1/asset/?=7&version=3"), requests)
        assertEquals("blob-7-3", File(blobDir, "WorkerBlob_7_3").readText())
        // The pending marker has the form id:version.
        assertEquals("7:3", prefs.getString("ota_worker_pending_Widgets", null))
        val stored = JSONObject(prefs.getString("ota_config_json_Widgets", null)!!)
        assertEquals("7", stored.getString("AssetId"))
        assertEquals("worker", stored.getString("DownloadSource"))
        assertTrue("ota_polling_worker_patch_downloaded" in events())

        // Pending at this version: only the config is fetched.
        assertEquals(ListenableWorker.Result.success(), run(input))
        // Three requests in all: with 7:3 pending, the second run fetched only the config.
        assertEquals(3, requests.size)
        assertTrue("ota_polling_worker_no_update" in events())

        // Promoted into AppStorage.json at this version: the blob and its marker are gone too.
        OtaConfigHandler.clearPendingWorkerBlob(prefs, "Widgets")
        File(context.filesDir, "appData/LocalStorage").mkdirs()
        File(context.filesDir, "appData/LocalStorage/appStorage.json").writeText(JSONObject().put("PatchKey",
            JSONObject().put("user1", org.json.JSONArray().put(JSONObject().put("AssetVersion", "3"))).toString()).toString())
        assertEquals(ListenableWorker.Result.success(), run(input))
        // The fourth request is the config alone; with version 3 already cached nothing is
        // downloaded, and the leftover blob is deleted.
        assertEquals(4, requests.size)
        assertFalse(File(blobDir, "WorkerBlob_7_3").exists())
        assertTrue("ota_polling_worker_no_update" in events())
    }

    @Test
    fun aRunPrunesStaleMarkersAndOrphanedBlobs() {
        // An empty config array lists no assets.
        config = "[]"
        // A marker for 5:1 that neither the config nor any blob backs.
        prefs.edit().putString("ota_worker_pending_Widgets", "5:1").commit()
        // A blob for 4_2 with no marker.
        val orphan = File(blobDir, "WorkerBlob_4_2").apply { parentFile!!.mkdirs(); writeText("old") }
        assertEquals(ListenableWorker.Result.success(), run(scheduledInput()))
        assertNull(prefs.getString("ota_worker_pending_Widgets", null))
        assertFalse(orphan.exists())
        assertTrue(events().containsAll(listOf("ota_polling_worker_orphan_marker_cleared", "ota_polling_worker_orphan_blob_pruned")))
    }

    @Test
    fun aRunRetriesOnAnHttpError() {
        configStatus = 500
        // A 500 on the config asks for a retry and leaves no pending marker.
        assertEquals(ListenableWorker.Result.retry(), run(scheduledInput()))
        assertFalse(prefs.contains("ota_worker_pending_Widgets"))
        assertTrue("ota_polling_worker_error" in events())
    }

    @Test
    fun aRunCancelsTheWorkAfterInactivityAndGivesUpPastTheRetryCount() {
        val input = scheduledInput()
        // Attempt 4 exceeds the default limit of 3, so the run gives up with failure.
        assertEquals(ListenableWorker.Result.failure(), run(input, attempt = 4))
        assertTrue("ota_polling_worker_retry_exhausted" in events())

        PreferencesHelper.getKeyValues(context).edit().putLong("last_startup_time",
            System.currentTimeMillis() - 4 * 24 * 3600_000L).commit()
        assertEquals(ListenableWorker.Result.success(), run(input))
        assertEquals(WorkInfo.State.CANCELLED, periodicWork().state)
        // Neither run reached the server.
        assertTrue(requests.isEmpty())
    }
}
