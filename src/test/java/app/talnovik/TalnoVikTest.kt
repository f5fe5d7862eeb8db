/*
 * Robolectric tests of how TalnoVik turns persisted consent inputs and later signals into
 * analytics calls and reported counters. Each case runs inside a FreshApp. Its onCreate first
 * resets process-wide state, then writes the inputs that persist supplies, then runs the real app
 * start, so the decision taken at start can already be checked when the test body begins. Results
 * are read back from the log: analytics calls from the analytics tag, and counters from the engine
 * stub tag, which reports cuts down to their field lists. Counters wait in a queue until a later
 * decision sends them, so tests fire one more signal before reading reports.
 */
package app.talnovik

import android.content.Context
import android.content.SharedPreferences
import app.flags.FeatureFlags
import com.fenrotor.client.TestMainApplication
import com.fenrotor.gloop.Loader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = TalnoVikTest.FreshApp::class)
class TalnoVikTest {
    /** The app's own start as a new process runs it, with the consent inputs that [persist] leaves. */
    open class FreshApp : TestMainApplication() {
        /**
         * The default writes nothing, so a plain FreshApp starts with no cached inputs at all.
         */
        open fun persist(prefs: SharedPreferences.Editor) = prefs

        override fun onCreate() {
            // The order matters. The reset must come before persist, or its clear would wipe the
            // inputs. Both must come before super.onCreate, so the app's start reads them. commit
            // writes synchronously, so nothing is left pending when the start reads.
            freshProcess(this)
            persist(prefs(this)).commit()
            super.onCreate()
        }
    }

    /** The last session cached an allow decision. */
    class AllowCacheApp : FreshApp() {
        /**
         * The cache is one day old, which counts as fresh. The 31-day cache in the stale-cache
         * test is reported as stale. With the sharing filter off and consent true, the start
         * grants consent and turns collection on.
         */
        override fun persist(prefs: SharedPreferences.Editor) = eligibility(prefs, flagged = true)
            .putLong("delayedStartConsentTs", now - day)
            .putBoolean("delayedStartConsentApplySharingFilter", false)
            .putString("delayedStartConsentDma", """{"consented":true}""")
    }

    companion object {
        /**
         * Captured once, so every timestamp in a run is measured from the same instant.
         */
        private val now = System.currentTimeMillis()
        /**
         * 24 * 3600 * 1000 is 86,400,000 ms. The Long type matters for 31 * day, which is
         * 2,678,400,000 and would overflow an Int.
         */
        private const val day = 24 * 3600 * 1000L

        /**
         * Each call returns a new editor, and nothing is stored until its commit.
         */
        private fun prefs(context: Context) = context.getSharedPreferences("APPS_FLYER_SHARED_PREFS", Context.MODE_PRIVATE).edit()

        /**
         * Marks eligibility as resolved one day ago, with the given geo flag.
         */
        private fun eligibility(prefs: SharedPreferences.Editor, flagged: Boolean) =
            prefs.putLong("delayedStartEligibilityTs", now - day).putBoolean("delayedStartFlagged", flagged)

        /** TalnoVik and the flags are process-wide: each case starts as a new process would. */
        private fun freshProcess(context: Context) {
            // Clears, through reflection, the static consentManager that an earlier case left
            // behind, so state does not leak between cases.
            TalnoVik::class.java.getDeclaredField("consentManager").apply { isAccessible = true }.set(null, null)
            TalnoVik.setSharingFilterSupplier(null)
            FeatureFlags.get().clear()
            // Clearing the log as well means analytics and reports see only the current case.
            prefs(context).clear().commit()
            ShadowLog.clear()
        }
    }

    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun loadEngine() = Loader.get().load()

    /**
     * Builds one call listing every consent type with the same status, joined by ", ", for example
     * "setConsent {A=DENIED, B=DENIED}".
     */
    private fun consent(status: String) = "setConsent {" + ConsentType.all().joinToString { "$it=$status" } + "}"

    private fun collection(on: Boolean) = "setAnalyticsCollectionEnabled $on"

    private fun analytics() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    /** The counters the engine received: outcome, geo, trigger (or state, trigger for the time to decision). */
    private fun reports() = ShadowLog.getLogsForTag("EngineStub").map { it.msg }
        .filter { it.startsWith("incrementCounter TelemetryConfig(name=AndroidTalnoVik") }
        .map { it.substringAfter("fields={").substringBefore("}").replace(Regex("bucket=\\w+, "), "") }

    /**
     * The start alone must produce the expected analytics calls while sending no counter. The
     * eligibility signal on the next line then releases the queued cold-start outcome as the first
     * report.
     */
    private fun coldStart(analyticsCalls: List<String>, queued: String) {
        TalnoVik.onAppStart(context)
        assertEquals(analyticsCalls, analytics())
        assertEquals(emptyList<String>(), reports())
        TalnoVik.onEligibilityResolved(context, true, ConsentCache.Absent) // the next decision sends the queue
        assertEquals(queued, reports().first())
    }

    @Test
    @Config(application = AllowCacheApp::class)
    fun appStartDecidesFromTheCachedAllowAndALaterOptOutRedecidesOnce() {
        // AllowCacheApp's start has already granted consent and enabled collection before this
        // body runs.
        assertEquals(listOf(consent("GRANTED"), collection(true)), analytics())
        assertEquals(emptyList<String>(), reports())
        // With the sharing filter now reported as on, the opt-out signal reverses the allow
        // decision: collection goes off first, then consent is denied. drop(2) skips the two calls
        // made at start.
        TalnoVik.setSharingFilterSupplier { true }
        TalnoVik.onTrackingOptOutChanged(context) // the next decision sends the queue
        assertEquals(listOf(collection(false), consent("DENIED")), analytics().drop(2))
        // The time to decision is reported once, for the cold start, after both outcomes.
        assertEquals(
            listOf(
                "outcome=cold_start_allow_enable, geo=flagged, trigger=cold_start",
                "outcome=tracking_opt_out_disable, geo=flagged, trigger=opt_out",
                "state=on, trigger=cold_start",
            ),
            reports(),
        )
    }

    @Test
    fun coldStartRulesForAStaleCacheAndTheKillSwitch() {
        // The case resets again, then writes a flagged eligibility and a consent cache 31 days
        // old. Its start only turns collection off.
        freshProcess(context)
        eligibility(prefs(context), flagged = true).putLong("delayedStartConsentTs", now - 31 * day)
            .putBoolean("delayedStartConsentApplySharingFilter", false).commit()
        coldStart(listOf(collection(false)), "outcome=cold_start_stale_cache_left_off, geo=flagged, trigger=cold_start")

        freshProcess(context)
        // Loading the kill-switch flag makes the start restore granted consent with an unknown
        // geo.
        FeatureFlags.get().load(JSONObject().put("SharingFlagEnabled", "true"), false)
        coldStart(listOf(consent("GRANTED"), collection(true)), "outcome=kill_switch_restored_consent, geo=unknown, trigger=kill_switch")
    }

    @Test
    fun eachSignalRedecidesAndReportsOnceWithOneTimeToDecision() {
        // The app's start found no persisted inputs. A sharing filter not yet known decides nothing.
        TalnoVik.onConsentResolved(context, null, null)
        // The device is unflagged and there is no cache, so consent is not required and collection
        // is enabled.
        TalnoVik.onEligibilityResolved(context, false, ConsentCache.Absent)
        assertEquals(listOf(collection(false), consent("GRANTED"), collection(true)), analytics())
        // Consent now arrives with the sharing filter on, so collection is disabled again; this is
        // reported with the live_publish trigger.
        TalnoVik.onConsentResolved(context, true, null)
        assertEquals(listOf(collection(false), consent("DENIED")), analytics().drop(3))
        // Each later signal decides again and reports its own outcome. The backstop repeats the
        // sharing-filter outcome under its own trigger.
        TalnoVik.onBackstopResolved(context)
        TalnoVik.setSharingFilterSupplier { true }
        TalnoVik.onTrackingOptOutChanged(context)
        TalnoVik.setSharingFilterSupplier(null)
        TalnoVik.onAttributionBlocked(context)
        TalnoVik.onSessionEnded(context)
        // The state line appears only once, after the first enabling decision, even though seven
        // decisions follow the start.
        assertEquals(
            listOf(
                "outcome=cold_start_pre_decision_left_off, geo=unknown, trigger=cold_start",
                "outcome=not_required_enable, geo=unflagged, trigger=eligibility",
                "state=on, trigger=eligibility",
                "outcome=sharing_filter_disable, geo=unflagged, trigger=live_publish",
                "outcome=sharing_filter_disable, geo=unflagged, trigger=backstop",
                "outcome=tracking_opt_out_disable, geo=unflagged, trigger=opt_out",
                "outcome=attribution_blocked_disable, geo=blocked, trigger=eligibility",
                "outcome=session_ended_disable, geo=blocked, trigger=logout",
            ),
            reports(),
        )
    }
}
