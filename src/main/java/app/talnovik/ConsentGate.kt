package app.talnovik

import logging.Logger
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference

/**
 * Decides and applies Firebase Analytics consent and collection, records the
 * time to decision once, and sends the outcome reports.
 *
 * Takes plain collaborators, an [Analytics] wrapper and reporting callbacks,
 * instead of a Context, so the whole consent and reporting state machine can be
 * exercised against fakes.
 */
internal class ConsentGate(
    /** true when the remote kill switch is on. */
    private val isKillSwitchOn: () -> Boolean,
    private val analytics: Analytics,
    /** Receives the outcome when no [reportEvent] is wired. */
    private val reportOutcome: (outcome: String) -> Unit,
    /** true when the user has opted out of tracking. */
    private val isTrackingOptedOut: () -> Boolean,
    /** Reads the persisted cold start inputs; null when they are not available. */
    private val readColdStartInputs: () -> ColdStartInputs?,
    /** Outcome event reporter. When null, [reportOutcome] receives the outcome. */
    private val reportEvent: ((FirebaseOutcomeEvent) -> Unit)?,
    /** Time to decision reporter, optional. */
    private val reportTimeToDecision: ((FirebaseTimeToDecisionEvent) -> Unit)?,
    /** Time since process start, for the duration. */
    private val msSinceProcessStart: () -> Long,
    /** true while the hold is active; it raises an unflagged user to consent required. */
    private val isHoldActive: () -> Boolean,
) {
    /** Live sharing filter and DMA consent forwarded for an eligible gated user. */
    data class LiveConsent(val applySharingFilter: Boolean?, val dmaConsented: Boolean?)

    /** Whether consent is required; null while unknown. */
    private var consentRequired: Boolean? = null
    private var cache: ConsentCache = ConsentCache.Absent

    /** true once [onEligible] has run. */
    private var eligible = false

    /** Together with [eligible], applies the attribution gate. */
    private var dmaPending = false

    /** true while the user has opted out of tracking. */
    private var trackingOptedOut = false

    /** Latest forwarded sharing filter and DMA consent, null until one publishes. */
    private var liveConsent: LiveConsent? = null

    /** true when the persisted inputs could not be read and the gate must stay off. */
    private var stayOff = false

    /**
     * Single emit for the time to decision sample, shared by every gated
     * decision path. A later terminal path must not emit a second sample.
     */
    private var timeToDecisionReported = false

    /** The time to decision sample held for the next flushEvents; null until recorded. */
    private val timeToDecision = AtomicReference<FirebaseTimeToDecisionEvent?>(null)

    /** Outcome events queued until the next flushEvents. */
    private val pendingEvents = ConcurrentLinkedQueue<FirebaseOutcomeEvent>()

    /**
     * Guards the gate state. The entry points that change state take this
     * monitor; it is reentrant, so helpers may take it again.
     */
    private val lock = Any()

    /**
     * Applies a consent [decision] for [trigger] if Firebase Analytics is live.
     * Returns silently when FirebaseApp is absent.
     */
    fun applyDecision(decision: ConsentDecision, trigger: String) {
        // Without Firebase Analytics this returns before anything else, so events already queued
        // stay queued for a later flush.
        if (!analytics.isAvailable()) return
        // The kill switch overrides the passed decision: consent is granted and collection turned
        // on whatever was resolved.
        if (isKillSwitchOn()) {
            grantConsent()                             // same grant plus collection on
            recordOnDecision("kill_switch")
            // Queued events, including any queued at cold start, are sent here, before this
            // outcome.
            flushEvents(outcome = "kill_switch_restored_consent", trigger = "kill_switch")
            return
        }
        applyConsent(decision)
        maybeRecordTimeToDecision(decision, trigger)
        flushEvents(outcome = outcomeLabel(decision), trigger = trigger)
    }

    /**
     * Grant comes before enabling, and disabling comes before denial, so collection is never on
     * while consent is still denied between the two calls.
     */
    private fun applyConsent(decision: ConsentDecision) {
        when (decision) {
            ConsentDecision.ALLOW, ConsentDecision.NOT_REQUIRED -> {
                setConsentGranted(true)
                analytics.setCollectionEnabled(true)
            }
            ConsentDecision.BLOCK_TRACKING_OPT_OUT,
            ConsentDecision.BLOCK_ATTRIBUTION_BLOCKED,
            ConsentDecision.BLOCK_SHARING_FILTER,
            ConsentDecision.BLOCK_DMA_WITHDRAWAL,
            -> {
                analytics.setCollectionEnabled(false)
                setConsentGranted(false)
            }
            // Fail closed: no decision yet, collection stays off.
            ConsentDecision.STAY_OFF_NO_DECISION,
            ConsentDecision.STAY_OFF_STALE_CACHE,
            -> {
                // STAY_OFF only turns collection off and leaves the consent settings exactly as
                // they were.
                analytics.setCollectionEnabled(false)
            }
        }
        val collectionEnabled = decision.isCollectionEnabled()
        Logger.debug(TAG, "apply: $decision collectionEnabled=$collectionEnabled")
    }

    /** The effective consent requirement; a held unflagged user counts as required. */
    private fun effectiveConsent(): Boolean? =
        if (isHoldApplied()) true else consentRequired

    /** True when the hold raised an unflagged (consentRequired=false) user. */
    private fun isHoldApplied(): Boolean = consentRequired == false && isHoldActive()

    /**
     * Reads the persisted inputs and applies the cold start decision. Any
     * exception, or missing inputs, sets stayOff. Returns whether inputs were read.
     */
    private fun readColdStart(): Boolean {
        val inputs = try {
            readColdStartInputs()
        } catch (t: Throwable) {
            Logger.error(TAG, "onAppStart: cold start read failed: $t")
            null
        }
        if (inputs == null) {
            // Only stayOff changes here; consentRequired, cache and the other inputs keep their
            // previous values.
            synchronized(lock) {
                stayOff = true     // unreadable or not ready means the gate cannot act, stay off
            }
            return false
        }
        // Every input is stored before resolveDecision runs, because it reads these fields rather
        // than the inputs.
        synchronized(lock) {
            consentRequired = inputs.isDelayedInstall
            cache = inputs.cache
            dmaPending = inputs.attributionBlocked
            trackingOptedOut = inputs.trackingOptedOut
            stayOff = inputs.blockAwareGated
            val decision = resolveDecision()
            applyConsent(decision)
            // Queued, not sent: cold start never flushes, so this goes out with the next
            // applyDecision or session end.
            pendingEvents.add(
                FirebaseOutcomeEvent(outcome = "cold_start_${outcomeLabel(decision)}",
                    geo = flagState(), trigger = "cold_start"),
            )
            // Only a gated decision (not STAY_OFF) records the time to decision.
            maybeRecordTimeToDecision(decision, "cold_start")
            val collectionEnabled = decision.isCollectionEnabled()
            Logger.debug(
                TAG,
                "onAppStart: cold start $decision collectionEnabled=$collectionEnabled",
            )
        }
        return true
    }

    /**
     * Geo label for the outcome events: "blocked" when the gate is blocked,
     * else the flag state (flagged, unflagged or unknown).
     */
    fun flagState(): String = synchronized(lock) {
        // "blocked" takes precedence over the consent flag whenever the attribution gate applies.
        if (eligible || dmaPending) return@synchronized "blocked"
        when (consentRequired) {
            true -> "flagged"
            false -> "unflagged"
            null -> "unknown"
        }
    }

    /**
     * true when tracking blocks collection: the kill switch is off and either
     * [trackingOptedOut] is set or the user has opted out of tracking.
     */
    fun isTrackingBlocked(): Boolean =
        !isKillSwitchOn() &&
            (trackingOptedOut || isTrackingOptedOut())

    /** The single decision, used at cold start and on every in-session change. */
    fun resolveDecision(): ConsentDecision {
        val trackingBlocked = isTrackingBlocked()
        val applyGate = eligible || dmaPending
        val effective = effectiveConsent()
        // An early decision is possible only after onSharingChanged has stored live values.
        val early = liveConsent?.let {
            ConsentResolver.decideEarly(
                effective, it.applySharingFilter, it.dmaConsented,
                trackingBlocked, applyGate,
            )
        }
        // While stayOff is set, an early or cached decision is taken only when it keeps collection
        // off. One that would enable collection is ignored until stayOff clears.
        if (stayOff) {
            if (early != null && !early.isCollectionEnabled()) return early
            if (trackingBlocked) return ConsentDecision.BLOCK_TRACKING_OPT_OUT
            if (applyGate) return ConsentDecision.BLOCK_ATTRIBUTION_BLOCKED
            // Only a fresh cache is consulted here. A stale or absent cache falls through to
            // STAY_OFF_NO_DECISION.
            val cachedDecision = (cache as? ConsentCache.Fresh)?.let {
                ConsentResolver.classifySharing(
                    it.applySharingFilter, it.dmaConsented,
                )
            }
            if (cachedDecision != null && !cachedDecision.isCollectionEnabled()) return cachedDecision
            return ConsentDecision.STAY_OFF_NO_DECISION
        }
        // Outside stayOff, a live early decision takes precedence over the persisted cache.
        return early ?: ConsentResolver.resolveDecision(
            consentRequired = effective, cache = cache,
            trackingOptedOut = trackingBlocked, attributionBlocked = applyGate,
        )
    }

    /**
     * Sends one outcome report. Any failure of the reporter is contained here and
     * logged so it never affects gating. Falls back to [reportOutcome] when no
     * event reporter was wired.
     */
    private fun reportOutcomeEvent(event: FirebaseOutcomeEvent) {
        try {
            val r = reportEvent
            if (r != null) r(event) else reportOutcome(event.outcome)
        } catch (t: Throwable) {
            Logger.error(TAG, "report failed for ${event.outcome}: $t")
        }
    }

    /**
     * Cold start: if the kill switch is on, restore Firebase Analytics and return.
     * Otherwise read the persisted inputs and apply the decision.
     */
    fun onAppStart() {
        if (!analytics.isAvailable()) {
            Logger.debug(TAG, "onAppStart: no FirebaseApp, nothing to gate")
            return
        }
        // With the kill switch on, the persisted inputs are never read. The outcome is queued with
        // geo "unknown" and sent on the next flush.
        if (isKillSwitchOn()) {
            grantConsent()
            pendingEvents.add(FirebaseOutcomeEvent(outcome = "kill_switch_restored_consent",
                geo = "unknown", trigger = "kill_switch"))
            recordOnDecision("kill_switch")
            Logger.debug(TAG, "onAppStart: kill switch on, consent restored and collection on")
            return
        }
        // Without readable inputs, collection stays off until a decision arrives.
        if (!readColdStart()) {
            // When reading fails, only collection is turned off and the consent settings are left
            // untouched. On success, readColdStart has already applied consent.
            analytics.setCollectionEnabled(false)
            Logger.debug(TAG, "onAppStart: gate active, collection off until a decision")
        }
    }

    /** Eligibility is resolved: mark eligible, clear stayOff and re-apply. */
    fun onEligible() = synchronized(lock) {
        eligible = true
        stayOff = false
        // Runs while holding the lock. The monitor is reentrant, so the nested synchronized calls
        // in applyDecision's helpers do not block.
        applyDecision(resolveDecision(), "eligibility")
    }

    fun onSharingChanged(
        applySharingFilter: Boolean?,
        dmaConsented: Boolean?,
        trigger: String = "live_publish",
    ) {
        synchronized(lock) {
            val early = ConsentResolver.decideEarly(
                effectiveConsent(), applySharingFilter, dmaConsented,
                isTrackingBlocked(), eligible || dmaPending,
            )
            // Only values that reach an early decision are kept and applied.
            if (early == null) return
            liveConsent = LiveConsent(applySharingFilter, dmaConsented)
            applyDecision(resolveDecision(), trigger)
        }
    }

    /**
     * A fresh consent requirement and cache landed: store them, clear
     * dmaPending and stayOff, and re-apply.
     */
    fun onConsentRefreshed(consentRequired: Boolean?, cache: ConsentCache) = synchronized(lock) {
        this.consentRequired = consentRequired
        this.cache = cache
        // With dmaPending cleared, the attribution gate from here on depends only on eligible.
        dmaPending = false
        stayOff = false
        applyDecision(resolveDecision(), trigger = "eligibility")
    }

    /**
     * Session end: forget the live consent and the cache. Unless the decision is
     * NOT_REQUIRED, collection goes off and consent is denied.
     */
    fun onSessionEnded() {
        if (!analytics.isAvailable() || isKillSwitchOn()) return
        synchronized(lock) {
            liveConsent = null
            cache = ConsentCache.Absent
            val decision = resolveDecision()
            // With the cache and live consent cleared, the decision rests on consentRequired, the
            // hold and tracking alone. NOT_REQUIRED goes through applyDecision, so it grants
            // consent and flushes as usual.
            if (decision == ConsentDecision.NOT_REQUIRED) {
                applyDecision(decision, "logout")
            } else {
                // Collection goes off before consent is denied, the same order used by
                // applyConsent.
                analytics.setCollectionEnabled(false)
                setConsentGranted(false)
                Logger.debug(TAG, "onSessionEnded: collection off, consent denied")
                // Adds an "off" sample only if no decision has recorded one yet.
                recordOffDecision("logout")
                flushEvents(outcome = "session_ended_disable", trigger = "logout")
            }
        }
    }

    /** In-session opt-out change: clears [trackingOptedOut] and re-applies. */
    fun onOptOut() {
        if (!analytics.isAvailable() || isKillSwitchOn()) return
        synchronized(lock) {
            trackingOptedOut = false
            applyDecision(resolveDecision(), trigger = "opt_out")
        }
    }

    /** Maps a [decision] to its outcome report label. */
    private fun outcomeLabel(decision: ConsentDecision): String = when (decision) {
        ConsentDecision.ALLOW -> "allow_enable"
        ConsentDecision.NOT_REQUIRED -> "not_required_enable"
        ConsentDecision.BLOCK_SHARING_FILTER -> "sharing_filter_disable"
        ConsentDecision.BLOCK_DMA_WITHDRAWAL -> "dma_withdrawal_disable"
        ConsentDecision.BLOCK_TRACKING_OPT_OUT -> "tracking_opt_out_disable"
        ConsentDecision.BLOCK_ATTRIBUTION_BLOCKED -> "attribution_blocked_disable"
        // A held, unflagged user gets a distinct label so it is not counted as pre-decision or
        // stale.
        ConsentDecision.STAY_OFF_NO_DECISION -> if (isHoldApplied()) "held_unflagged_left_off" else "pre_decision_left_off"
        ConsentDecision.STAY_OFF_STALE_CACHE -> if (isHoldApplied()) "held_unflagged_left_off" else "stale_cache_left_off"
    }

    /**
     * Records the time to decision sample on a gated decision path. No sample
     * when a STAY_OFF decision keeps collection off.
     */
    private fun maybeRecordTimeToDecision(decision: ConsentDecision, trigger: String) {
        when (decision) {
            ConsentDecision.STAY_OFF_NO_DECISION,
            ConsentDecision.STAY_OFF_STALE_CACHE,
            -> return
            else -> recordTimeToDecision(decision.isCollectionEnabled(), trigger)
        }
    }

    /**
     * Time to decision sample guarded by a single emit flag, so it is recorded
     * only once. A failure is contained and logged so it never affects gating.
     */
    private fun recordTimeToDecision(on: Boolean, trigger: String) {
        synchronized(lock) {
            // The flag is never reset, so only the first gated decision of this instance yields a
            // sample, even across sessions.
            if (timeToDecisionReported) return
            // The flag is set before the event is built, so a failure while building still uses up
            // the single emit.
            timeToDecisionReported = true
            try {
                timeToDecision.set(
                    FirebaseTimeToDecisionEvent(
                        bucket = timeBucket(msSinceProcessStart()),
                        state = if (on) "on" else "off",
                        trigger = trigger,
                    ),
                )
            } catch (t: Throwable) {
                Logger.error(TAG, "time to decision failed: $t")
            }
        }
    }

    private fun recordOffDecision(trigger: String) = recordTimeToDecision(false, trigger)

    private fun recordOnDecision(trigger: String) = recordTimeToDecision(true, trigger)

    /**
     * Sends the queued outcome events, then the outcome event for [outcome],
     * then the time to decision sample (if any), each behind a contained reporter.
     */
    private fun flushEvents(outcome: String, trigger: String) {
        while (true) {
            // Drains until empty, so events added by another thread during the drain are sent as
            // well.
            val event = pendingEvents.poll() ?: break
            reportOutcomeEvent(event)
        }
        // The geo of this event is read at flush time. Queued events keep the geo read when they
        // were queued.
        reportOutcomeEvent(
            FirebaseOutcomeEvent(outcome = outcome, geo = flagState(), trigger = trigger),
        )
        // getAndSet(null) hands the sample to one flush only. When no reporter is wired, the
        // sample is taken and dropped.
        timeToDecision.getAndSet(null)?.let {
            try {
                reportTimeToDecision?.invoke(it)
            } catch (t: Throwable) {
                Logger.error(TAG, "time to decision failed: $t")
            }
        }
    }

    /** Grants every consent type, the kill switch restore leg. */
    private fun grantConsent() {
        setConsentGranted(true)
        analytics.setCollectionEnabled(true)
    }

    /** Sets every consent type to [granted]. */
    private fun setConsentGranted(granted: Boolean) {
        // Every ConsentType receives the same value; no type is ever set on its own.
        analytics.setConsent(ConsentType.all().associateWith { granted })
    }

    companion object {
        private const val TAG = "TalnoVikGate"

        /** Stable outcome label of a [decision]. */
        fun decisionLabel(decision: ConsentDecision): String = when (decision) {
            ConsentDecision.ALLOW -> "allow_enable"
            ConsentDecision.NOT_REQUIRED -> "not_required_enable"
            ConsentDecision.BLOCK_SHARING_FILTER -> "sharing_filter_disable"
            ConsentDecision.BLOCK_DMA_WITHDRAWAL -> "dma_withdrawal_disable"
            ConsentDecision.BLOCK_TRACKING_OPT_OUT -> "tracking_opt_out_disable"
            ConsentDecision.BLOCK_ATTRIBUTION_BLOCKED -> "attribution_blocked_disable"
            ConsentDecision.STAY_OFF_NO_DECISION -> "pre_decision_left_off"
            ConsentDecision.STAY_OFF_STALE_CACHE -> "stale_cache_left_off"
        }

        /** Coarse latency bucket for the time to decision event. */
        fun timeBucket(ms: Long): String = when {
            ms < 1_000 -> "lt_1s"
            ms < 3_000 -> "1_3s"
            ms < 10_000 -> "3_10s"
            ms < 60_000 -> "10_60s"
            else -> "gt_60s"
        }
    }
}
