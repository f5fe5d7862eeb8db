package com.fenrotor.client.shortcuts

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.device.RawIds
import app.flags.FeatureFlags
import av.g1_2
import av.i_2
import av.p0_2
import av.q0_2
import av.z2_2
import com.fenrotor.client.RobloxApplication
import com.fenrotor.protocols.pinshortcutplatforminterface.generated.IPinShortcutHandlerCore
import com.fenrotor.protocols.pinshortcutplatforminterface.generated.IPlatformPinShortcut
import pinning.LauncherMigration
import pinning.PinnedShortcuts
import java.util.Locale
import l6.d0_2
import l6.v_2
import m2.e_2
import logging.Logger
import y6.g_2
import y6.j_2
import y6.k_2

/**
 * Implements `IPlatformPinShortcut` by asking the launcher to pin
 * shortcuts that open an experience.
 */
@androidx.annotation.Keep
object PinShortcutHandler
    : IPlatformPinShortcut(), DefaultLifecycleObserver {

    private const val TAG = "PinShortcutHandler"
    private const val DEEP_LINK_BASE = "roblox://experiences/start"
    private const val EXPERIENCE_DETAILS_DEEP_LINK_BASE = "roblox://navigation/game_details"
    private const val PARAM_PLACE_ID = "placeId"
    private const val PARAM_GAME_ID = "gameId"
    private const val PARAM_HOME_ROOT = "homeRoot"
    private const val PARAM_CONTEXT = "context"
    private const val PARAM_JOIN_ORIGIN = "joinAttemptOrigin"
    private const val PARAM_FULL_VIEW = "fullView"
    private const val CONTEXT_PINNED_SHORTCUT = "AndroidPinnedShortcut"
    private const val JOIN_ORIGIN_PINNED_SHORTCUT = "PinnedShortcut"

    /** Intent extra carrying the place id to the confirmation receiver. */
    const val EXTRA_PLACE_ID: String = "placeId"

    // Comma-separated flag value, trimmed and lower-cased.
    private val silentManufacturers: Set<String>
        get() = FeatureFlags.get().PinShortcutSilentManufacturers()
            .split(',')
            .asSequence()
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotEmpty() }
            .toSet()

    // Swappable source of the device manufacturer.
    internal var manufacturerProvider: () -> String = { Build.MANUFACTURER }

    // Replaceable scope; onCreate may recreate it after it was cancelled.
    internal var coroutineScope: p0_2 =
        q0_2.a(g1_2.b() + z2_2.b())

    override fun isAvailable(): Boolean {
        return e_2.g(RobloxApplication.getAppContext())
    }

    // V2 also requires the base availability check to pass.
    override fun isPinExperienceV2Available(): Boolean {
        return FeatureFlags.get().EnablePinExperienceV2() && isAvailable()
    }

    override fun onCreate(owner: LifecycleOwner) {
        // The scope is only replaced when the flag is on and the current scope fails the q0_2.i
        // check. Otherwise the existing scope is kept.
        if (FeatureFlags.get().EnablePinShortcutScopeRecreate() && !q0_2.i(coroutineScope)) {
            coroutineScope = q0_2.a(g1_2.b() + z2_2.b())
        }
        IPinShortcutHandlerCore.setPlatformImpl(this)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        q0_2.f(coroutineScope)
    }

    override fun pinExperience(placeId: Long, thumbnailUrl: String, experienceName: String) {
        val deepLink = Uri.parse(DEEP_LINK_BASE)
            .buildUpon()
            .appendQueryParameter(PARAM_PLACE_ID, placeId.toString())
            .appendQueryParameter(PARAM_JOIN_ORIGIN, JOIN_ORIGIN_PINNED_SHORTCUT)
            .build()
        val shortcutId = PinnedShortcuts.shortcutId(placeId)
        requestPinShortcut(placeId, thumbnailUrl, experienceName, shortcutId, deepLink)
    }

    override fun pinExperienceV2(placeId: Long, universeId: Long, thumbnailUrl: String, experienceName: String) {
        // gameId takes the universe id, not the place id.
        val deepLink = Uri.parse(EXPERIENCE_DETAILS_DEEP_LINK_BASE)
            .buildUpon()
            .appendQueryParameter(PARAM_GAME_ID, universeId.toString())
            .appendQueryParameter(PARAM_HOME_ROOT, "true")
            .appendQueryParameter(PARAM_CONTEXT, CONTEXT_PINNED_SHORTCUT)
            .appendQueryParameter(PARAM_FULL_VIEW, "true")
            .build()
        // The shortcut id and the confirmation callback are still keyed by the place id, even
        // though the link carries the universe id.
        val shortcutId = PinnedShortcuts.experienceDetailsShortcutId(placeId)
        requestPinShortcut(placeId, thumbnailUrl, experienceName, shortcutId, deepLink)
    }

    private fun requestPinShortcut(
        placeId: Long,
        thumbnailUrl: String,
        experienceName: String,
        shortcutId: String,
        deepLink: Uri,
    ) {
        i_2.d(coroutineScope) {
            // If the app context is null, this throws inside the coroutine and nothing is pinned.
            val context = RobloxApplication.getAppContext()!!
            val icon = loadIcon(context, thumbnailUrl)
            // setPackage keeps the deep link inside this app, so no other app can handle the
            // shortcut.
            val intent = Intent(Intent.ACTION_VIEW, deepLink)
                .setPackage(context.packageName)

            // Despite its name, this holds the PendingIntent flags. FLAG_IMMUTABLE is required for
            // PendingIntents on Android 12 and later.
            val success = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            val callbackIntent = Intent(context, PinShortcutConfirmationReceiver::class.java)
                .putExtra(EXTRA_PLACE_ID, placeId)
            val pendingCallback = PendingIntent.getBroadcast(
                context,
                placeId.toInt(),
                callbackIntent,
                success
            )

            val info = m2.c_2.b(context, shortcutId)
                .h(experienceName)
                .c(icon)
                .d(intent)
            // The launcher component is only attached when the migration flag is on.
            if (FeatureFlags.get().EnablePinShortcutLauncherMigration()) {
                info.b(LauncherMigration.launcherComponent(context))
            }
            val compat = info.a()

            val result = runCatching {
                e_2.l(context, compat, pendingCallback.intentSender)
            }
            val thrown = result.exceptionOrNull()
            // A throwing pin call is logged and the coroutine ends here, so PinnedShortcuts never
            // records the request.
            if (thrown != null) {
                Logger.warn(TAG, "Pin request rejected for placeId=$placeId: $thrown")
                return@d
            }

            val accepted = result.getOrThrow()
            // The request is recorded even when the call returns false.
            PinnedShortcuts.onPinRequested(placeId)

            // Silent hosts skip the OS callback,
            // so the confirmation and UI feedback happen here
            if (accepted && manufacturerProvider().lowercase(Locale.ROOT) in silentManufacturers) {
                // Manufacturer matching ignores case. The flag set is rebuilt on every read, so a
                // flag value of "Foo, ,BAR" gives {"foo", "bar"} and flag changes apply without a
                // restart.
                onPinConfirmed(placeId)
                i_2.g(g1_2.c()) {
                    android.widget.Toast.makeText(
                        context,
                        context.getString(
                            app.device.StringIds.pin_shortcut_added,
                            experienceName
                        ),
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    internal fun onPinConfirmed(placeId: Long) {
        Logger.info(TAG, "Shortcut pinned for placeId=$placeId")
        PinnedShortcuts.onPinConfirmed(placeId)
    }

    private suspend fun loadIcon(context: Context, thumbnailUrl: String): IconCompat {
        // An empty URL, a failed load or a null bitmap all fall back to the bundled icon.
        if (thumbnailUrl.isEmpty()) return fallbackIcon(context)
        val bitmap = kotlin.runCatching {
            val request = j_2.a(
                g_2.a_2(context).c(thumbnailUrl),
                false,
            ).b()
            val loaded: k_2 = d0_2.a(context).a(request)
            loaded.q()?.let { v_2.g(it) }
        }.getOrNull()
        return bitmap?.let { IconCompat.b(it) } ?: fallbackIcon(context)
    }

    private fun fallbackIcon(context: Context): IconCompat =
        IconCompat.createWithResource(context, RawIds.ic_shortcut_fallback)
}
