package com.fenrotor.client.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * When the user leaves the game activity, asks the app's home-screen widgets to update, so the
 * recently played list shows what was just played.
 */
object RecentlyPlayedWidgetHandler : DefaultLifecycleObserver {
    override fun onStop(owner: LifecycleOwner) {
        val context = (owner as? Context)?.applicationContext ?: return
        val widgets = AppWidgetManager.getInstance(context) ?: return
        widgets.installedProviders
            .filter { it.provider.packageName == context.packageName }
            .forEach { provider ->
                val ids = widgets.getAppWidgetIds(provider.provider)
                if (ids.isNotEmpty()) {
                    context.sendBroadcast(
                        Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                            .setComponent(provider.provider)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                    )
                }
            }
    }
}
