package app.talnovik

import android.content.Context
import app.flags.FeatureFlags
import com.fenrotor.gloop.Loader
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TalnoVikTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("APPS_FLYER_SHARED_PREFS", Context.MODE_PRIVATE)
    private val now = System.currentTimeMillis()
    private val day = 24 * 3600 * 1000L

    @Before
    fun setUp() {
        Loader.get().load()
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(
                context,
                FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("key").setProjectId("test").build(),
            )
        }
        freshProcess()
    }

    /** TalnoVik and the flags are process-wide: each case starts as a new process would. */
    private fun freshProcess() {
        TalnoVik::class.java.getDeclaredField("consentManager").apply { isAccessible = true }.set(null, null)
        TalnoVik.setSharingFilterSupplier(null)
        FeatureFlags.get().clear()
        prefs.edit().clear().commit()
        ShadowLog.clear()
    }

    private fun consent(status: String) = "setConsent {" + ConsentType.all().joinToString { "$it=$status" } + "}"

    private fun collection(on: Boolean) = "setAnalyticsCollectionEnabled $on"

    private fun analytics() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    /** The counters the engine received: outcome, geo, trigger (or state, trigger for the time to decision). */
    private fun reports() = ShadowLog.getLogsForTag("EngineStub").map { it.msg }
        .filter { it.startsWith("incrementCounter TelemetryConfig(name=AndroidTalnoVik") }
        .map { it.substringAfter("fields={").substringBefore("}").replace(Regex("bucket=\\w+, "), "") }

    private fun eligibility(flagged: Boolean) =
        prefs.edit().putLong("delayedStartEligibilityTs", now - day).putBoolean("delayedStartFlagged", flagged)

    private fun coldStart(analyticsCalls: List<String>, queued: String) {
        TalnoVik.onAppStart(context)
        assertEquals(analyticsCalls, analytics())
        assertEquals(emptyList<String>(), reports())
        TalnoVik.onEligibilityResolved(context, true, ConsentCache.Absent) // the next decision sends the queue
        assertEquals(queued, reports().first())
    }

    @Test
    fun coldStartDecidesFromPersistedInputsAndQueuesItsOutcome() {
        eligibility(flagged = true).putLong("delayedStartConsentTs", now - day)
            .putBoolean("delayedStartConsentApplySharingFilter", false)
            .putString("delayedStartConsentDma", """{"consented":true}""").commit()
        coldStart(listOf(consent("GRANTED"), collection(true)), "outcome=cold_start_allow_enable, geo=flagged, trigger=cold_start")
        assertEquals("state=on, trigger=cold_start", reports().last())

        freshProcess()
        eligibility(flagged = true).putLong("delayedStartConsentTs", now - 31 * day)
            .putBoolean("delayedStartConsentApplySharingFilter", false).commit()
        coldStart(listOf(collection(false)), "outcome=cold_start_stale_cache_left_off, geo=flagged, trigger=cold_start")

        freshProcess()
        coldStart(listOf(collection(false)), "outcome=cold_start_pre_decision_left_off, geo=unknown, trigger=cold_start")

        freshProcess()
        FeatureFlags.get().load(JSONObject().put("SharingFlagEnabled", "true"), false)
        coldStart(listOf(consent("GRANTED"), collection(true)), "outcome=kill_switch_restored_consent, geo=unknown, trigger=kill_switch")
    }

    @Test
    fun eachSignalRedecidesAndReportsOnceWithOneTimeToDecision() {
        TalnoVik.onAppStart(context)
        TalnoVik.onEligibilityResolved(context, false, ConsentCache.Absent)
        assertEquals(listOf(collection(false), consent("GRANTED"), collection(true)), analytics())
        TalnoVik.onConsentResolved(context, true, null)
        assertEquals(listOf(collection(false), consent("DENIED")), analytics().drop(3))
        TalnoVik.onBackstopResolved(context)
        TalnoVik.setSharingFilterSupplier { true }
        TalnoVik.onTrackingOptOutChanged(context)
        TalnoVik.setSharingFilterSupplier(null)
        TalnoVik.onAttributionBlocked(context)
        TalnoVik.onSessionEnded(context)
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
