package host

import android.app.Activity
import androidx.annotation.StringRes

/**
 * The activity that hosts the game, as the app's other parts reach it.
 */
interface ActivityHost {
    fun getHostActivity(): Activity

    fun applyOrientation()

    fun showError(errorMessage: String)

    fun showErrorById(@StringRes errorId: Int)
}
