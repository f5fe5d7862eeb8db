package fonts

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView

/**
 * Sets a font from the app's assets on a text view; each font is loaded once.
 */
object FontHelper {
    private val fonts = HashMap<String, Typeface>()

    @JvmStatic
    fun applyFont(view: TextView, context: Context, assetName: String) {
        val typeface = synchronized(fonts) {
            fonts.getOrPut(assetName) { Typeface.createFromAsset(context.assets, assetName) }
        }
        view.typeface = typeface
    }
}
