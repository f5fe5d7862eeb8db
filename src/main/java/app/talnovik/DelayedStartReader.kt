/*
 * Reads delayed-start eligibility and consent values from shared preferences and turns them into a
 * ColdStartInputs. readDelayedStartState picks a freshness window, accepts eligibility only when
 * its timestamp falls inside that window and, if block awareness is on, a stored block-aware
 * marker is set. readConsentState passes the consent keys through ConsentResolver.classifyCache
 * using the same window. parseJson and parseDmaConsent turn the stored DMA string into a nullable
 * consent flag, and keep an unparseable string apart from a missing one.
 */
package app.talnovik

import android.content.SharedPreferences
import org.json.JSONException
import org.json.JSONObject

internal object DelayedStartReader {

    fun readDelayedStartState(
        prefs: SharedPreferences,
        nowMs: Long,
        defaultTtlMs: Long,
        blockAwareEnabled: Boolean,
        optOutStorageEnabled: Boolean,
    ): ColdStartInputs {
        // A stored TTL replaces the default. The chosen window also bounds the consent cache's
        // freshness in readConsentState.
        val freshnessTtlMs = if (prefs.contains("delayedStartFreshnessTtlMs")) {
            prefs.getLong("delayedStartFreshnessTtlMs", defaultTtlMs)
        } else {
            defaultTtlMs
        }
        val tsMs = prefs.getLong("delayedStartEligibilityTs", 0L)
        // Zero means never recorded. Example: with a window of 1000 ms, a timestamp 1000 ms old is
        // valid and one 1001 ms old is not; a timestamp later than nowMs gives a negative
        // difference and counts as valid.
        val hasValidTimestamp = tsMs != 0L && nowMs - tsMs <= freshnessTtlMs
        // With block awareness off this passes without reading the marker.
        val hasValidBlockAwareness = !blockAwareEnabled ||
            prefs.getBoolean("delayedStartEligibilityBlockAware", false)
        val hasValidEligibility = hasValidTimestamp && hasValidBlockAwareness
        // True only when block awareness is on and eligibility failed, for instance because the
        // timestamp is stale or the marker is unset.
        val blockAwareGated = blockAwareEnabled && !hasValidEligibility

        return ColdStartInputs(
            isDelayedInstall = if (hasValidEligibility) {
                // With valid eligibility a missing flag counts as delayed; without it the result
                // is null, meaning unknown.
                prefs.getBoolean("delayedStartFlagged", true)
            } else {
                null
            },
            cache = readConsentState(prefs, nowMs, freshnessTtlMs),
            trackingOptedOut = optOutStorageEnabled &&
                prefs.getBoolean("disableDeeplinkTracking", false),
            attributionBlocked = hasValidEligibility &&
                blockAwareEnabled &&
                prefs.getBoolean("delayedStartAttributionBlocked", false),
            blockAwareGated = blockAwareGated,
        )
    }

    private fun readConsentState(
        prefs: SharedPreferences,
        nowMs: Long,
        freshnessTtlMs: Long,
    ): ConsentCache {
        // dmaMalformed below is true only when a string is stored but parseJson rejects it, which
        // classifyCache turns into Partial.
        val dmaRaw = prefs.getString("delayedStartConsentDma", null)
        val dmaJson = parseJson(dmaRaw)
        return ConsentResolver.classifyCache(
            timestampMs = prefs.getLong("delayedStartConsentTs", 0L),
            hasApplySharingFilter =
                prefs.contains("delayedStartConsentApplySharingFilter"),
            applySharingFilter =
                prefs.getBoolean("delayedStartConsentApplySharingFilter", true),
            dmaConsented = parseDmaConsent(dmaJson),
            dmaMalformed = dmaRaw != null && dmaJson == null,
            nowMs = nowMs,
            ttlMs = freshnessTtlMs,
        )
    }

    private fun parseJson(raw: String?): JSONObject? {
        if (raw == null) return null
        return try {
            JSONObject(raw)
        } catch (_: JSONException) {
            null
        }
    }

    private fun parseDmaConsent(dma: JSONObject?): Boolean? =
        if (dma != null && dma.has("consented")) {
            // optBoolean yields false for a value that is neither a boolean nor a "true" or
            // "false" string, so such a value reads as withdrawn consent.
            dma.optBoolean("consented")
        } else {
            null
        }
}
