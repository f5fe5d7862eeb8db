/*
 * Implements Analytics on the Firebase SDK, looking up the FirebaseAnalytics instance on every
 * call instead of keeping one.
 */
package app.talnovik

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics

/** The app's Firebase Analytics: collection and consent as [ConsentGate] decides them. */
internal class ConsentStore(private val context: Context) : Analytics {

    /**
     * Empty until FirebaseApp.initializeApp has run in this process.
     */
    override fun isAvailable(): Boolean = FirebaseApp.getApps(context).isNotEmpty()

    override fun setCollectionEnabled(enabled: Boolean) =
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(enabled)

    override fun setConsent(consent: Map<ConsentType, Boolean>) =
        FirebaseAnalytics.getInstance(context).setConsent(
            consent.entries.associate { (type, granted) ->
                FirebaseAnalytics.ConsentType.valueOf(type.name) to
                    if (granted) FirebaseAnalytics.ConsentStatus.GRANTED else FirebaseAnalytics.ConsentStatus.DENIED
            },
        )
}
