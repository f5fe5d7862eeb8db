/*
 * Pins home-screen shortcuts that open an experience, either joining a place directly or opening
 * its details page. Callers reach it through the platform interface only after onCreate registers
 * this object. Each pin request runs as a coroutine: it loads a thumbnail icon, builds the view
 * intent and a confirmation broadcast, then asks the launcher to pin. The shared coroutineScope is
 * cancelled in onDestroy and may be rebuilt in onCreate. For manufacturers named in a flag,
 * confirmation and a toast happen right away instead of waiting for the callback.
 */
package com.fenrotor.client.shortcuts

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.device.RawIds
import app.flags.FeatureFlags
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.ImageResult
import coil3.request.allowHardware
import coil3.toBitmap
import com.fenrotor.client.MainApplication
import com.fenrotor.protocols.pinshortcutplatforminterface.generated.IPinShortcutHandlerCore
import com.fenrotor.protocols.pinshortcutplatforminterface.generated.IPlatformPinShortcut
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import launcher.LauncherMigration
import pinning.PinnedShortcuts
import java.util.Locale
import logging.Logger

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
    internal var coroutineScope: CoroutineScope =
        CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Asks the launcher, through the compat layer, whether it accepts pin requests at all.
    override fun isAvailable(): Boolean {
        return ShortcutManagerCompat.isRequestPinShortcutSupported(MainApplication.getAppContext())
    }

    override fun isPinExperienceV2Available(): Boolean {
        // The V2 path needs both its feature flag and launcher support; either one false makes it
        // unavailable.
        return FeatureFlags.get().EnablePinExperienceV2() && isAvailable()
    }

    // A cancelled scope runs nothing, so without recreation, pin requests after onDestroy would be
    // dropped.
    override fun onCreate(owner: LifecycleOwner) {
        // The scope is only replaced when the flag is on and the current scope is no longer
        // active. Otherwise the existing scope is kept.
        if (FeatureFlags.get().EnablePinShortcutScopeRecreate() && !coroutineScope.isActive) {
            coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        }
        // Registers this object as the platform implementation, so core calls reach pinExperience
        // only from here on.
        IPinShortcutHandlerCore.setPlatformImpl(this)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Cancels any pin requests still in flight; later launches stay inert until onCreate swaps
        // in a new scope.
        coroutineScope.cancel()
    }

    override fun pinExperience(placeId: Long, thumbnailUrl: String, experienceName: String) {
        // For placeId 123 this yields DEEP_LINK_BASE?placeId=123&joinAttemptOrigin=PinnedShortcut,
        // with values URL-encoded by appendQueryParameter.
        val deepLink = Uri.parse(DEEP_LINK_BASE)
            .buildUpon()
            .appendQueryParameter(PARAM_PLACE_ID, placeId.toString())
            .appendQueryParameter(PARAM_JOIN_ORIGIN, JOIN_ORIGIN_PINNED_SHORTCUT)
            .build()
        // Both pin paths share requestPinShortcut and differ only in their deep link and in how
        // the shortcut id is derived.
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
        // The shortcut id still comes from placeId, while the link carries only the universe id.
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
        // Runs on Dispatchers.IO because loadIcon may fetch the thumbnail over the network before
        // the pin request.
        coroutineScope.launch {
            val context = MainApplication.getAppContext()!!
            val icon = loadIcon(context, thumbnailUrl)
            // setPackage keeps the view intent inside this app, so no other handler of the link
            // scheme can receive it.
            val intent = Intent(Intent.ACTION_VIEW, deepLink)
                .setPackage(context.packageName)

            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
            val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            val callbackIntent = Intent(context, PinShortcutConfirmationReceiver::class.java)
                .putExtra(EXTRA_PLACE_ID, placeId)
            // The request code is placeId cut to an Int, so repeat pins of the same place reuse
            // one PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
            val pendingCallback = PendingIntent.getBroadcast(
                context,
                placeId.toInt(),
                callbackIntent,
                flags
            )

            val info = ShortcutInfoCompat.Builder(context, shortcutId)
                .setShortLabel(experienceName)
                .setIcon(icon)
                .setIntent(intent)
            // Only when this flag is on is the shortcut tied to the component LauncherMigration
            // returns; otherwise no activity is set.
            if (FeatureFlags.get().EnablePinShortcutLauncherMigration()) {
                info.setActivity(LauncherMigration.launcherComponent(context))
            }
            val compat = info.build()

            // Any exception from the pin request is caught here, so a rejection ends this
            // coroutine without failing the shared scope.
            val result = runCatching {
                ShortcutManagerCompat.requestPinShortcut(context, compat, pendingCallback.intentSender)
            }
            val thrown = result.exceptionOrNull()
            if (thrown != null) {
                Logger.warn(TAG, "Pin request rejected for placeId=$placeId: $thrown")
                return@launch
            }

            // Cannot throw here, since a failed result already returned above; the Boolean tells
            // whether the launcher accepted the request.
            val accepted = result.getOrThrow()
            // Recorded whenever the call did not throw, even if the launcher answered false.
            PinnedShortcuts.onPinRequested(placeId)

            // Silent hosts skip the OS callback,
            // so the confirmation and UI feedback happen here
            if (accepted && manufacturerProvider().lowercase(Locale.ROOT) in silentManufacturers) {
                onPinConfirmed(placeId)
                // Toasts must be shown on the main thread, so only this part leaves the IO
                // dispatcher.
                withContext(Dispatchers.Main) {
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

    // Logs the confirmation and hands it to PinnedShortcuts; it is internal so code elsewhere in
    // the module can report confirmations too.
    internal fun onPinConfirmed(placeId: Long) {
        Logger.info(TAG, "Shortcut pinned for placeId=$placeId")
        PinnedShortcuts.onPinConfirmed(placeId)
    }

    private suspend fun loadIcon(context: Context, thumbnailUrl: String): IconCompat {
        // An empty URL skips the image loader entirely.
        if (thumbnailUrl.isEmpty()) return fallbackIcon(context)
        val bitmap = kotlin.runCatching {
            // allowHardware(false) asks for a software bitmap, whose pixels toBitmap can hand to
            // the shortcut icon.
            val request = ImageRequest.Builder(context).data(thumbnailUrl).allowHardware(false).build()
            val loaded: ImageResult = SingletonImageLoader.get(context).execute(request)
            // Loader errors are swallowed by runCatching, and a result with no image also gives
            // null.
            loaded.image?.toBitmap()
        }.getOrNull()
        // Any null bitmap falls back to the bundled resource icon, so a pin request always has an
        // icon.
        return bitmap?.let { IconCompat.createWithBitmap(it) } ?: fallbackIcon(context)
    }

    private fun fallbackIcon(context: Context): IconCompat =
        IconCompat.createWithResource(context, RawIds.ic_shortcut_fallback)
}
