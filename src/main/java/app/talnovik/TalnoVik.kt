/*
 * Forwards app lifecycle and consent signals to one lazily created ConsentGate and supplies the
 * callbacks it depends on: flag readers, the tracking opt-out supplier, cold-start inputs read
 * from shared preferences, telemetry counters and process uptime. Every public entry point returns
 * early when disabled and wraps its call in runCatching, logging failures instead of throwing them
 * to the caller. The gate is built once under a lock on this object, so the Context given on the
 * first call is the one captured for ConsentStore and buildEligibility.
 */
package app.talnovik

import android.content.Context
import android.os.Process
import android.os.SystemClock
import app.flags.FeatureFlags
import logging.Logger
import telemetrycore.TelemetryEvents
import com.fenrotor.protocols.telemetrybindingsplatforminterface.generated.TelemetryBackend
import com.fenrotor.protocols.telemetrybindingsplatforminterface.generated.TelemetryConfig
import java.util.function.BooleanSupplier

internal object TalnoVik {

    private const val TAG = "TalnoVik"
    private const val PREFS_NAME = "APPS_FLYER_SHARED_PREFS"
    /**
     * Volatile so a supplier set on one thread is seen by readTrackingOptOut running on another.
     */
    @Volatile
    @JvmStatic var sharingFilterProvider: (() -> Boolean)? = null
    /**
     * Null leaves the gate enabled; only an explicit false turns every entry point into a no-op.
     */
    @Volatile private var enabledOverride: Boolean? = null

    /**
     * Written once inside the synchronized block in getConsentManager; volatile so the unlocked
     * first read sees a fully built gate.
     */
    @Volatile private var consentManager: ConsentGate? = null

    /**
     * Built on first use, so config building happens only when a counter is first reported.
     */
    private val outcomeConfig: TelemetryConfig by lazy { buildOutcomeConfig() }

    private val timeToDecisionConfig: TelemetryConfig by lazy { buildTimeToDecisionConfig() }

    private fun buildOutcomeConfig(): TelemetryConfig =
        TelemetryEvents.ConfigBuilder("AndroidTalnoVikOutcome", setOf(TelemetryBackend.COUNTER))
            .apply {
                createdAt(2026, 10, 27)
                description("Outcome of the Firebase Analytics sell or share gate")
            }
            .build()

    private fun buildTimeToDecisionConfig(): TelemetryConfig =
        TelemetryEvents.ConfigBuilder("AndroidTalnoVikTimeToDecision", setOf(TelemetryBackend.COUNTER))
            .apply {
                createdAt(2026, 10, 28)
                description("Time from process start to the first Firebase On or Off decision, bucketed")
            }
            .build()

    @JvmStatic
    val isEnabled: Boolean
        get() = enabledOverride ?: true

    @JvmStatic
    fun setSharingFilterSupplier(provider: BooleanSupplier?) {
        // Adapts the Java supplier to a Kotlin lambda; passing null clears the provider, after
        // which readTrackingOptOut returns false.
        sharingFilterProvider = provider?.let { supplier -> { supplier.asBoolean } }
    }

    @JvmStatic
    fun onAppStart(context: Context) {
        if (!isEnabled) return
        runCatching {
            getConsentManager(context).onAppStart()
        }.onFailure {
            Logger.log(TAG, "onAppStart failed: $it")
        }
    }

    @JvmStatic
    fun onEligibilityResolved(context: Context, consentRequired: Boolean, cache: ConsentCache) {
        if (!isEnabled) return
        runCatching {
            getConsentManager(context).onConsentRefreshed(consentRequired, cache)
        }.onFailure {
            Logger.log(TAG, "onEligibilityResolved failed: $it")
        }
    }

    @JvmStatic
    fun onConsentResolved(context: Context, applySharingFilter: Boolean?, dmaConsented: Boolean?) {
        if (!isEnabled) return
        runCatching {
            getConsentManager(context).onSharingChanged(applySharingFilter, dmaConsented)
        }.onFailure {
            Logger.log(TAG, "onConsentResolved failed: $it")
        }
    }

    @JvmStatic
    fun onAttributionBlocked(context: Context) {
        if (!isEnabled) return
        runCatching {
            getConsentManager(context).onEligible()
        }.onFailure {
            Logger.log(TAG, "onAttributionBlocked failed: $it")
        }
    }

    @JvmStatic
    fun onTrackingOptOutChanged(context: Context) {
        if (!isEnabled) return
        runCatching {
            getConsentManager(context).onOptOut()
        }.onFailure {
            Logger.log(TAG, "onTrackingOptOutChanged failed: $it")
        }
    }

    @JvmStatic
    fun onSessionEnded(context: Context) {
        if (!isEnabled) return
        runCatching {
            getConsentManager(context).onSessionEnded()
        }.onFailure {
            Logger.log(TAG, "onSessionEnded failed: $it")
        }
    }

    @JvmStatic
    fun onBackstopResolved(context: Context) {
        if (!isEnabled) return
        runCatching {
            // Reports the sharing filter as applied with DMA consent unknown, tagged with the
            // backstop trigger rather than the default one.
            getConsentManager(context).onSharingChanged(
                applySharingFilter = true,
                dmaConsented = null,
                trigger = "backstop",
            )
        }.onFailure {
            Logger.log(TAG, "onBackstopResolved failed: $it")
        }
    }

    private fun getConsentManager(context: Context): ConsentGate =
        consentManager ?: synchronized(this) {
            // The kill switch reads the sharing flag and the hold reads the attribution flag.
            // Cold-start inputs are read anew from preferences on each call through the captured
            // context.
            consentManager ?: ConsentGate(
                isKillSwitchOn = ::readSharingFlag,
                analytics = ConsentStore(context),
                reportOutcome = ::logOutcome,
                isTrackingOptedOut = ::readTrackingOptOut,
                readColdStartInputs = { buildEligibility(context) },
                reportEvent = ::logEvent,
                reportTimeToDecision = ::logTimeToDecision,
                msSinceProcessStart = ::msSinceProcessStart,
                isHoldActive = ::readAttributionFlag,
            ).also { consentManager = it }
        }

    /**
     * Uses the same counter config as logEvent but records only the outcome, without geo or
     * trigger.
     */
    private fun logOutcome(outcome: String) {
        runCatching {
            TelemetryEvents.incrementCounterWithData(
                outcomeConfig,
                TelemetryEvents.DataBuilder().apply {
                    putString("outcome", outcome)
                }.build(),
            )
        }.onFailure { Logger.log(TAG, "counter failed for $outcome: $it") }
    }

    private fun logEvent(event: FirebaseOutcomeEvent) {
        runCatching {
            TelemetryEvents.incrementCounterWithData(
                outcomeConfig,
                TelemetryEvents.DataBuilder().apply {
                    putString("outcome", event.outcome)
                    putString("geo", event.geo)
                    putString("trigger", event.trigger)
                }.build(),
            )
        }.onFailure { Logger.log(TAG, "counter failed for ${event.outcome}: $it") }
    }

    private fun logTimeToDecision(event: FirebaseTimeToDecisionEvent) {
        runCatching {
            TelemetryEvents.incrementCounterWithData(
                timeToDecisionConfig,
                TelemetryEvents.DataBuilder().apply {
                    putString("bucket", event.bucket)
                    putString("state", event.state)
                    putString("trigger", event.trigger)
                }.build(),
            )
        }.onFailure { Logger.log(TAG, "time to decision counter failed: $it") }
    }

    /**
     * Clamped so the value is never negative.
     */
    private fun msSinceProcessStart(): Long =
        (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()).coerceAtLeast(0L)

    /**
     * True only when a provider is set and returns true; no provider reads as not opted out.
     */
    private fun readTrackingOptOut(): Boolean = sharingFilterProvider?.invoke() == true

    private fun readSharingFlag(): Boolean = FeatureFlags.get().isSharingFlagEnabled()

    private fun readAttributionFlag(): Boolean = FeatureFlags.get().isAttributionFlagEnabled()

    /**
     * Flags and wall-clock time are read at call time, so each call reflects current preferences
     * and flags.
     */
    private fun buildEligibility(context: Context): ColdStartInputs {
        val f = FeatureFlags.get()
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return DelayedStartReader.readDelayedStartState(
            prefs = prefs,
            nowMs = System.currentTimeMillis(),
            // 30 days
            defaultTtlMs = 2592000000L,
            blockAwareEnabled = f.isBlockAwareEnabled(),
            optOutStorageEnabled = f.isOptOutStorageEnabled(),
        )
    }
}
