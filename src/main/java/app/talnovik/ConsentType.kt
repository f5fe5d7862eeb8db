/*
 * all() returns the four constants in declaration order; ConsentStore maps each one to Firebase by
 * its name.
 */
package app.talnovik

/** The Firebase Analytics consent types that [ConsentGate] grants or denies together. */
internal enum class ConsentType {
    AD_STORAGE,
    ANALYTICS_STORAGE,
    AD_USER_DATA,
    AD_PERSONALIZATION,
    ;

    companion object {
        fun all(): Iterable<ConsentType> = entries
    }
}
