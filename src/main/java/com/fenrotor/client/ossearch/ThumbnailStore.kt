package com.fenrotor.client.ossearch

import android.content.Context
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat

object ThumbnailStore {
    /** Publishes one search result's shortcut, with its thumbnail, beside the app's other dynamic shortcuts. */
    fun store(context: Context, shortcut: ShortcutInfoCompat) {
        ShortcutManagerCompat.pushDynamicShortcut(context, shortcut)
    }
}
