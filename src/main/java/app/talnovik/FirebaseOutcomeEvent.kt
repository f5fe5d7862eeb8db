package app.talnovik

/**
 * Outcome report that [ConsentGate] builds and hands to its reporter.
 * geo is the flag state passed through.
 */
data class FirebaseOutcomeEvent(
    val outcome: String,
    val geo: String,
    val trigger: String,
)
