/*
 * Builds a view intent for the URL with the title as an extra, optionally wraps it in a chooser,
 * and starts it from the given context.
 */
package app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens web pages in the device's browser. */
object WebNavigator {
    /**
     * Opens [url]; with [withChooser] the user picks the app, under [title]. [newTask] opens it in
     * a task of its own (a context that is not an activity always does).
     */
    @JvmStatic
    fun openWebPage(context: Context, url: String, title: String, withChooser: Boolean, newTask: Boolean) {
        var intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra(Intent.EXTRA_TITLE, title)
        if (withChooser) intent = Intent.createChooser(intent, title)
        // When a chooser was made, the flag goes on the chooser. On Android, starting an activity
        // from a non-activity context without this flag fails.
        if (newTask || context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
