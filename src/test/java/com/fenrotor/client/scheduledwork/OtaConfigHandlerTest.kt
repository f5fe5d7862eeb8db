/*
 * Tests the handler that promotes a worker-downloaded blob into
 * appData/LocalStorage/appStorage.json. pendingBlob() builds the state the polling worker leaves
 * behind: saved config state for behavior Widgets, the file WorkerBlob_7_3, the pending marker
 * 7:3, the stored config in the OTA prefs, and an appStorage.json holding one unrelated key.
 * promote() starts a promotion and polls promotionsInFlight until it empties. Native calls are
 * checked through ShadowLog lines under the EngineStub tag, and analytics through EventStream.
 * tearDown clears the handler's shared promotionCandidates and promotedBehaviors, so one test's
 * promotion cannot affect the next.
 */
package com.fenrotor.client.scheduledwork

import android.content.Context
import com.fenrotor.gloop.Loader
import events.EventStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OtaConfigHandlerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Getters, so each use reads the prefs and paths afresh for the current context.
     */
    private val prefs get() = OtaConfigHandler.getOtaPrefs(context)
    private val appStorage get() = File(context.filesDir, "appData/LocalStorage/appStorage.json")
    /**
     * The blob name carries asset id 7 and version 3, matching the marker 7:3.
     */
    private val blob get() = File(context.filesDir, "appData/OTAWorkerBlobs/WorkerBlob_7_3")

    @Before
    fun setUp() {
        Loader.get().load()
        // Enabling and draining here means events() returns only what this test produced.
        EventStream.setEnabled(true)
        EventStream.drain()
    }

    @After
    fun tearDown() {
        OtaConfigHandler.promotionCandidates.clear()
        OtaConfigHandler.promotedBehaviors.clear()
    }

    /** A blob the worker downloaded: its file, pending marker and stored config, and an AppStorage.json. */
    private fun pendingBlob() {
        // The last argument is an empty base URL.
        OtaConfigHandler.saveOtaConfigState("Widgets", "http://127.0.0.1/config", "PatchKey", "user1", "")
        blob.parentFile!!.mkdirs()
        blob.writeText("blob")
        prefs.edit().putString("ota_worker_pending_Widgets", "7:3").putString("ota_config_json_Widgets",
            OtaConfigHandler.buildStorageConfig(JSONObject().put("assetId", 7).put("assetVersion", 3)).toString()).commit()
        appStorage.parentFile!!.mkdirs()
        appStorage.writeText("""{"Other":"kept"}""")
    }

    private fun promote() {
        OtaConfigHandler.checkAndPromoteWorkerBlob(context, "Widgets")
        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to ten seconds with no assertion of its own; if the promotion is still in
        // flight, the later checks fail.
        while (OtaConfigHandler.promotionsInFlight.isNotEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    /**
     * The PatchKey value is a JSON string, not an object, holding a map from user to an array, as
     * in {"PatchKey":"{\"user1\":[{...}]}"}; the first array entry is returned.
     */
    private fun storedEntry(json: String = appStorage.readText()): JSONObject =
        JSONObject(JSONObject(json).getString("PatchKey")).getJSONArray("user1").getJSONObject(0)

    /**
     * drain() empties the stream, so each call returns the events since the previous call.
     */
    private fun events() = EventStream.drain()

    @Test
    fun saveOtaConfigStateKeepsEachBehaviorsState() {
        OtaConfigHandler.saveOtaConfigState("A", "http://127.0.0.1/a", "KeyA", "userA", "http://127.0.0.1/")
        OtaConfigHandler.saveOtaConfigState("B", "http://127.0.0.1/b", "KeyB", "userB", "")
        with(OtaConfigHandler) {
            // Both behaviors are listed, not only the most recently saved one.
            assertEquals(setOf("A", "B"), prefs.getActiveBehaviorNames())
            assertEquals("http://127.0.0.1/a", prefs.getConfigUrl("A"))
            assertEquals("KeyB", prefs.getPatchStorageKey("B"))
            assertEquals("userB", prefs.getPerUserPatchKey("B"))
            // The base URL comes from A's save with its trailing slash removed; B's later empty
            // value did not replace it.
            assertEquals("http://127.0.0.1", prefs.getBaseUrl())
        }
    }

    @Test
    fun checkAndPromoteWorkerBlobPromotesThePendingBlobIntoAppStorage() {
        pendingBlob()
        promote()
        val entry = storedEntry()
        assertEquals("3", entry.getString("AssetVersion"))
        // MaxAppVersion is written as 0 when the stored config has none.
        assertEquals("0", entry.getString("MaxAppVersion"))
        val storage = JSONObject(appStorage.readText())
        // The unrelated key survives, so promotion merges into the file rather than replacing it.
        assertEquals("kept", storage.getString("Other"))
        // Promotion also writes DataModelPatchConfig as an empty string.
        assertEquals("", storage.getString("DataModelPatchConfig"))
        assertTrue("ota_promote_success" in events().map { it.target })
        val engine = ShadowLog.getLogsForTag("EngineStub").map { it.msg }
        // Native verification received the blob's absolute path, asset id 7, version 3 and the
        // behavior, and returned true.
        assertTrue(engine.any { it.startsWith("nativeVerifyAndPromoteBlob(${blob.absolutePath}, 7, 3, Widgets) = true") })
        // The committed config is the per-user map, beginning with user1's array.
        assertTrue(engine.any { it.startsWith("nativeCommitOtaConfig(PatchKey, {\"user1\":[") })
    }

    @Test
    fun checkAndPromoteWorkerBlobClearsTheMarkerOfAMissingBlob() {
        pendingBlob()
        // The marker remains but its file is gone.
        blob.delete()
        promote()
        assertNull(prefs.getString("ota_worker_pending_Widgets", null))
        // appStorage.json is left exactly as it was.
        assertEquals("""{"Other":"kept"}""", appStorage.readText())
        // The only event is the missing-blob one.
        assertEquals(listOf("ota_promote_blob_missing"), events().map { it.target })
    }

    @Test
    fun onPatchLoadedFromNativeLogsALostRaceOncePerPromotion() {
        pendingBlob()
        promote()
        // Discards the promotion's own events.
        events()
        // The native side reports version 2 of asset 7 loaded after version 3 was promoted.
        OtaConfigHandler.onPatchLoadedFromNative("Widgets", 7, 2)
        val race = events().single()
        assertEquals("ota_promote_lost_race", race.target)
        assertTrue(race.params.any { it.name == "loaded_asset_version" && it.value == "2" })
        // False, because promote() waited for the promotion to finish.
        assertTrue(race.params.any { it.name == "promotion_in_flight" && it.value == "false" })
        // A repeated report logs nothing, so the lost race is reported once per promotion.
        OtaConfigHandler.onPatchLoadedFromNative("Widgets", 7, 2)
        assertTrue(events().isEmpty())
    }

    @Test
    fun writeConfigToAppStorageSkipsOnlyANewerStoredVersion() {
        appStorage.parentFile!!.mkdirs()
        appStorage.writeText("{}")
        // getOrThrow turns a failed Result into a thrown exception, which fails the test.
        fun write(version: String) = OtaConfigHandler.writeConfigToAppStorage(
            context, "PatchKey", "user1", JSONObject().put("AssetVersion", version)).getOrThrow()
        write("12")
        // Version 10 after 12 is older, so the stored 12 is kept.
        write("10")
        assertEquals("12", storedEntry().getString("AssetVersion"))
        // An empty version is not treated as older and overwrites 12.
        write("")
        assertEquals("", storedEntry().getString("AssetVersion"))
        // With the file removed, the write still succeeds but does not create the file.
        appStorage.delete()
        write("13")
        assertTrue(!appStorage.exists())
    }

    @Test
    fun buildStorageConfigTranslatesServerFields() {
        // Server fields in camelCase come back capitalised, with numbers turned into strings.
        val stored = OtaConfigHandler.buildStorageConfig(JSONObject().put("assetId", 7).put("assetVersion", 3)
            .put("LocalAssetURI", "file://x").put("isForcedUpdate", true).put("AssetsManifest", JSONObject().put("a", 1)))
        assertEquals("7", stored.getString("AssetId"))
        assertEquals("3", stored.getString("AssetVersion"))
        assertEquals("file://x", stored.getString("LocalAssetURI"))
        assertEquals(true, stored.getBoolean("IsForcedUpdate"))
        // The stored manifest comes back empty even though the input had an entry.
        assertEquals(0, stored.getJSONObject("AssetsManifest").length())
        // A config built here is marked as a worker download.
        assertEquals("worker", stored.getString("DownloadSource"))
        // With no version the result is an empty string, and an empty LocalAssetURI is left out
        // entirely.
        val bare = OtaConfigHandler.buildStorageConfig(JSONObject().put("localAssetUri", "").put("LocalAssetURI", ""))
        assertEquals("", bare.getString("AssetVersion"))
        assertTrue(!bare.has("LocalAssetURI"))
    }

    @Test
    fun getCachedAssetVersionFromAppStorageReadsTheFirstEntryOnly() {
        fun cached() = OtaConfigHandler.getCachedAssetVersionFromAppStorage(context, "PatchKey", "user1")
        // With no file, the result is null.
        assertNull(cached())
        appStorage.parentFile!!.mkdirs()
        // Writes the same string-inside-object layout that storedEntry reads.
        fun store(vararg entries: JSONObject) = appStorage.writeText(JSONObject().put("PatchKey",
            JSONObject().put("user1", JSONArray(entries.toList())).toString()).toString())
        store(JSONObject().put("AssetVersion", "5"), JSONObject().put("AssetVersion", "9"))
        // 5 comes from the first entry, parsed to a Long; the second entry's 9 is ignored.
        assertEquals(5L, cached())
        // An empty user array yields null.
        store()
        assertNull(cached())
        // A non-numeric version yields null.
        store(JSONObject().put("AssetVersion", "x"))
        assertNull(cached())
        // An unparseable file yields null rather than an exception.
        appStorage.writeText("not json")
        assertNull(cached())
    }
}
