package app.talnovik

internal sealed interface ConsentCache {

    /**
     * Only when the timestamp and the filter flag are both present, the DMA blob parses, and the
     * age is within the TTL.
     */
    data class Fresh(
        val applySharingFilter: Boolean,
        val dmaConsented: Boolean?,
    ) : ConsentCache

    /**
     * Complete, but older than the TTL.
     */
    data object Stale : ConsentCache

    data object Absent : ConsentCache

    // Structurally invalid cache: timestamp or applySharingFilter missing,
    // or an unparseable DMA blob
    data object Partial : ConsentCache
}
