package app.talnovik

internal object ConsentResolver {

    // maps the raw inputs to a ConsentCache
    fun classifyCache(
        timestampMs: Long,
        hasApplySharingFilter: Boolean,
        applySharingFilter: Boolean,
        dmaConsented: Boolean?,
        dmaMalformed: Boolean,
        nowMs: Long,
        ttlMs: Long,
    ): ConsentCache {
        val hasTimestamp = timestampMs != 0L
        // Both fields missing gives Absent. Exactly one missing gives Partial.
        if (!hasTimestamp && !hasApplySharingFilter) return ConsentCache.Absent
        // a present DMA blob that could not be parsed is structurally invalid
        if (!hasTimestamp || !hasApplySharingFilter || dmaMalformed) {
            return ConsentCache.Partial
        }
        // Strict > means an age equal to the TTL is still Fresh, matching the eligibility check in
        // DelayedStartReader.
        return if (nowMs - timestampMs > ttlMs) {
            ConsentCache.Stale
        } else {
            ConsentCache.Fresh(applySharingFilter, dmaConsented)
        }
    }

    // first rule wins: tracking opt-out > attribution blocked > sharing
    // filter > DMA withdrawal > consent not required > no decision >
    // allow; a non-fresh cache never blocks, so the decision falls
    // through to the next rule
    fun resolveDecision(
        consentRequired: Boolean?,
        cache: ConsentCache,
        trackingOptedOut: Boolean,
        attributionBlocked: Boolean,
    ): ConsentDecision {
        if (trackingOptedOut) return ConsentDecision.BLOCK_TRACKING_OPT_OUT
        if (attributionBlocked) return ConsentDecision.BLOCK_ATTRIBUTION_BLOCKED

        val freshCachedDecision = when (cache) {
            is ConsentCache.Fresh ->
                classifySharing(cache.applySharingFilter, cache.dmaConsented)
            else -> null
        }
        // A fresh ALLOW is not returned here, so consentRequired == false can still yield
        // NOT_REQUIRED.
        if (freshCachedDecision != null && !freshCachedDecision.isAllowed) {
            return freshCachedDecision
        }

        // consent not required takes precedence over a non-blocking cache
        if (consentRequired == false) return ConsentDecision.NOT_REQUIRED

        if (freshCachedDecision == null) {
            // no fresh cache value: stay off; the reason distinguishes
            // never-resolved from stale or partial
            return when (cache) {
                ConsentCache.Absent -> ConsentDecision.STAY_OFF_NO_DECISION
                else -> ConsentDecision.STAY_OFF_STALE_CACHE
            }
        }
        return freshCachedDecision
    }

    fun classifySharing(
        applySharingFilter: Boolean,
        dmaConsented: Boolean?,
    ): ConsentDecision =
        when {
            // The sharing filter outranks DMA. A null dmaConsented does not block.
            applySharingFilter -> ConsentDecision.BLOCK_SHARING_FILTER
            dmaConsented == false -> ConsentDecision.BLOCK_DMA_WITHDRAWAL
            else -> ConsentDecision.ALLOW
        }

    // null means the inputs resolve nothing and the caller applies its
    // own fallback
    fun decideEarly(
        consentRequired: Boolean?,
        applySharingFilter: Boolean?,
        dmaConsented: Boolean?,
        trackingOptedOut: Boolean,
        attributionBlocked: Boolean,
    ): ConsentDecision? {
        if (trackingOptedOut) return ConsentDecision.BLOCK_TRACKING_OPT_OUT
        if (attributionBlocked) return ConsentDecision.BLOCK_ATTRIBUTION_BLOCKED
        // a known applySharingFilter wins before the consent-required branch
        return if (applySharingFilter != null) {
            classifySharing(applySharingFilter, dmaConsented)
        } else if (consentRequired != false) {
            null
        } else if (dmaConsented == false) {
            ConsentDecision.BLOCK_DMA_WITHDRAWAL
        } else {
            null
        }
    }

    /**
     * Stale, Partial and Absent never block. Only a fresh blocking value does.
     */
    fun isCacheBlocking(cache: ConsentCache): Boolean {
        if (cache !is ConsentCache.Fresh) return false
        return !classifySharing(cache.applySharingFilter, cache.dmaConsented).isAllowed
    }
}
