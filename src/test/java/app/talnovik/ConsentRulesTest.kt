/*
 * Checks the consent rules for delayed start: how a decision is chosen from required, cache state,
 * opt-out and attribution block. It also checks how cache age is classed against a TTL, and how
 * the record stored in preferences is read back into cold-start inputs.
 */
package app.talnovik

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConsentRulesTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rules", Context.MODE_PRIVATE)
    private val now = 10_000_000_000L
    /**
     * Thirty days in milliseconds: 30 × 24 × 3600 × 1000 = 2,592,000,000.
     */
    private val ttl = 30 * 24 * 3600 * 1000L

    private fun resolve(required: Boolean?, cache: ConsentCache, optedOut: Boolean = false, blocked: Boolean = false) =
        ConsentResolver.resolveDecision(required, cache, optedOut, blocked)

    @Test
    fun resolverRulesApplyInOrder() {
        val blocking = ConsentCache.Fresh(applySharingFilter = true, dmaConsented = false)
        // The rules apply in order: a tracking opt-out beats an attribution block, which beats the
        // sharing filter, which beats a DMA withdrawal.
        assertEquals(ConsentDecision.BLOCK_TRACKING_OPT_OUT, resolve(true, blocking, optedOut = true, blocked = true))
        assertEquals(ConsentDecision.BLOCK_ATTRIBUTION_BLOCKED, resolve(true, blocking, blocked = true))
        assertEquals(ConsentDecision.BLOCK_SHARING_FILTER, resolve(false, blocking))
        assertEquals(ConsentDecision.BLOCK_DMA_WITHDRAWAL, resolve(false, ConsentCache.Fresh(false, false)))
        // When consent isn't required, a DMA consent or a stale cache both give not required.
        assertEquals(ConsentDecision.NOT_REQUIRED, resolve(false, ConsentCache.Fresh(false, true)))
        assertEquals(ConsentDecision.NOT_REQUIRED, resolve(false, ConsentCache.Stale))
        // When the requirement is unknown, the decision stays off: with no cache the reason is no
        // decision, and with a partial cache it is stale cache.
        assertEquals(ConsentDecision.STAY_OFF_NO_DECISION, resolve(null, ConsentCache.Absent))
        assertEquals(ConsentDecision.STAY_OFF_STALE_CACHE, resolve(null, ConsentCache.Partial))
        // A required check with a fresh cache, no filter and no DMA answer is allowed.
        assertEquals(ConsentDecision.ALLOW, resolve(true, ConsentCache.Fresh(false, null)))
    }

    @Test
    fun cacheAgeEqualToTheTtlIsStillFresh() {
        fun classify(ts: Long, hasFilter: Boolean, nowMs: Long) =
            ConsentResolver.classifyCache(ts, hasFilter, false, true, false, nowMs, ttl)
        // An age exactly equal to the TTL is fresh; one millisecond more is stale.
        assertEquals(ConsentCache.Fresh(false, true), classify(1_000, true, 1_000 + ttl))
        assertEquals(ConsentCache.Stale, classify(1_000, true, 1_001 + ttl))
        // A record without the filter value is partial, and a zero timestamp counts as absent.
        assertEquals(ConsentCache.Partial, classify(1_000, false, 1_000))
        assertEquals(ConsentCache.Absent, classify(0, false, 1_000))
    }

    /**
     * Reads the stored record at the fixed now, with the 30-day TTL as default.
     */
    private fun read(blockAware: Boolean = false) = DelayedStartReader.readDelayedStartState(prefs, now, ttl, blockAware, true)

    /**
     * Writes a record whose timestamps are ageMs before now, clearing everything else first.
     */
    private fun store(ageMs: Long, dma: String? = null) = prefs.edit().clear()
        .putLong("delayedStartEligibilityTs", now - ageMs).putBoolean("delayedStartFlagged", false)
        .putLong("delayedStartConsentTs", now - ageMs).putBoolean("delayedStartConsentApplySharingFilter", false)
        .putString("delayedStartConsentDma", dma)

    @Test
    fun storedTtlOverridesTheDefault() {
        store(ageMs = 2_000).commit()
        assertEquals(ColdStartInputs(false, ConsentCache.Fresh(false, null), false, false, false), read())
        store(ageMs = 2_000).putLong("delayedStartFreshnessTtlMs", 1_000).commit()
        // A stored TTL of 1000 ms makes the 2000 ms old record stale, and the eligibility then
        // reads as null.
        assertEquals(ColdStartInputs(null, ConsentCache.Stale, false, false, false), read())
    }

    @Test
    fun blockAwarenessNeedsTheMarkedRecord() {
        store(ageMs = 2_000).putBoolean("delayedStartAttributionBlocked", true).commit()
        // Without the block-aware marker, a block-aware read ignores the stored eligibility and
        // reports the block in the last field.
        assertEquals(ColdStartInputs(null, ConsentCache.Fresh(false, null), false, false, true), read(blockAware = true))
        prefs.edit().putBoolean("delayedStartEligibilityBlockAware", true).commit()
        // With the marker set, the eligibility reads as false, and the block shows in the fourth
        // field instead.
        assertEquals(ColdStartInputs(false, ConsentCache.Fresh(false, null), false, true, false), read(blockAware = true))
    }

    @Test
    fun dmaBlobDecidesTheCache() {
        store(ageMs = 2_000, dma = "{consented").commit()
        // DMA text that isn't valid JSON makes the cache partial, while consented set to no gives
        // a fresh cache with DMA false.
        assertEquals(ConsentCache.Partial, read().cache)
        store(ageMs = 2_000, dma = """{"consented":"no"}""").commit()
        assertEquals(ConsentCache.Fresh(false, false), read().cache)
    }
}
