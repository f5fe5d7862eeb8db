/*
 * Blank names, such as spaces only, also fall back to the StringIds.callerUnknown string.
 */
package calling.ui

import android.content.Context
import app.device.StringIds

public object CallDisplay {
    /** The caller's name as pushed, or a generic word when the push had none. */
    public fun callerName(context: Context, caller: String?): String =
        caller?.takeIf { it.isNotBlank() } ?: context.getString(StringIds.callerUnknown)
}
