/*
 * ConsentStore implements these three calls on the Firebase Analytics SDK.
 */
package app.talnovik

/** The Firebase Analytics settings that [ConsentGate] drives. */
internal interface Analytics {
    /** false when there is no FirebaseApp. */
    fun isAvailable(): Boolean

    fun setCollectionEnabled(enabled: Boolean)

    fun setConsent(consent: Map<ConsentType, Boolean>)
}
