/*
 * Hosts the game engine on top of GameActivity. onCreate first does logging, one-time flag
 * overrides, a startup initializer, native settings and intent parsing, then calls super.onCreate.
 * After that it inflates a splash and progress overlay into the surface view, hands the surface
 * and keyboard to nativeHelper, and registers the process-wide crash observer. Engine start goes
 * through entry points kept by name: bootstrapTheApp unpacks assets on a worker thread, which may
 * wait on the emergency observer before sending InitParams once. Companion booleans make some
 * steps run only once per process, and startedFor, reset by every incoming intent, drives push
 * handling and launch telemetry.
 */
package com.fenrotor.client.startup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.annotation.Keep
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import app.device.AnalyticsLogger
import app.AppServices
import app.device.IdIds
import app.device.LayoutIds
import app.device.PreferencesHelper
import app.device.StringIds
import app.WebNavigator
import bootstrap.LegacyStartupInitializer
import bootstrap.StartupInitializer
import bridge.BridgeEvent
import bridge.RequestResultEvent
import com.google.androidgamesdk.GameActivity
import com.fenrotor.client.LauncherConfig
import com.fenrotor.client.RbxKeyboard
import com.fenrotor.client.analytics.TelemetryFlushWorker
import com.fenrotor.client.components.LoadingBar
import com.fenrotor.client.datastructures.NameValuePair
import com.fenrotor.client.flags.Flag
import com.fenrotor.client.purchase.IAPPurchaseManager
import com.fenrotor.engine.jni.NativeGLInterface
import com.fenrotor.engine.jni.NativeReportingInterface
import com.fenrotor.engine.jni.NativeSettingsInterface
import com.fenrotor.engine.jni.autovalue.InitParams
import com.fenrotor.engine.jni.autovalue.NativePurchaseContext
import com.fenrotor.gloop.Loader
import com.fenrotor.protocols.systemdialog.PlatformSystemDialogHandler
import com.fenrotor.universalapp.logging.LoggingProtocol
import com.fenrotor.universalapp.systemtheme.SystemThemeProtocol
import deviceinfo.DeviceInfoHost
import deviceinfo.DeviceInfoProvider
import devsettings.DevSettings
import upgrade.UpgradeDialog
import emergency.PlatformEmergencyObserver
import ads.AdsHelper
import events.EventStream
import events.EventUploader
import app.flags.FeatureFlags
import flagstore.FlagOverrideStore
import fonts.FontHelper
import host.ActivityHost
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import localization.LocaleManager
import com.fenrotor.client.pushnotification.actions.NotificationIntentHandler
import cookies.CookieSync
import overlay.LoadingScreenConfig
import overlay.SurfaceState
import overlay.WebOverlayHost
import platform.AssetStorage
import platform.InputManager
import push.NotificationIntentUtils
import push.NotificationStore
import push.PushTokenStore
import push.PushNotificationManager
import requests.RequestResultHandler
import results.ActivityResultRelay
import session.CrashState
import session.SessionMonitor
import session.UserSession
import setup.ContextSetup
import textinput.KeyboardHost
import tracing.ActivityTracer
import tracking.LaunchTelemetry
import ui.OverlayManager
import state.AppStateTracker
import util.LaunchInfo
import logging.Logger
import util.NativeSettingsReader
import util.ServicesAvailability
import util.ToastHelper

/**
 * The Activity that the user will interact with to play games.
 * Extends from [GameActivity] to provide game loop management.
 */
class MainGameActivity : GameActivity(), ActivityHost, DeviceInfoHost, RetryDialog.Listener {

    @get:Keep
    val nativeHelper: NativeHelper = NativeHelper(this, UpgradeDialog(this), AdsHelper())

    val overlayManager = OverlayManager()

    /**
     * Defines which source started MainGameActivity.
     */
    private var startedFor = StartedForEnum.SYSTEM

    /**
     * Guards initEngineParams so init params reach the engine at most once per activity instance,
     * even when several callers reach it.
     */
    private val initialized = AtomicBoolean(false)

    /**
     * Serves every promptNativePurchase variant; onResume separately calls the static
     * grantPendingPurchases when a user is logged in.
     */
    private val purchaseManager = IAPPurchaseManager(this@MainGameActivity, true)

    /**
     * Tracks whether the game surface is usable. surfaceCreated marks it available unless the
     * activity is already destroyed, and surfaceDestroyed clears it before the base class tears
     * the surface down.
     */
    private val surfaceState = SurfaceState()

    /**
     * Built on first access rather than at construction; keyboardHost is the first thing that
     * touches it.
     */
    val gameHost: WebOverlayHost by lazy { WebOverlayHost(this, IdIds.web_overlay_layout) }

    /**
     * Started on the UI thread from unpackAssets and released in onDestroy; its handler is bound
     * to the main looper.
     */
    val keyboardHost: KeyboardHost by lazy { KeyboardHost(gameHost, Handler(Looper.getMainLooper())) }

    /**
     * Created in onCreate only when the platform emergency flag is on, and reused if already set.
     * onDestroy detaches and clears it, and unpackAssets waits on it before sending init params.
     */
    private var emergencyObserver: PlatformEmergencyObserver? = null

    /**
     * Most setup runs before super.onCreate, so flags, native settings and the parsed intent are
     * ready before GameActivity builds its surface. The view work after super needs mSurfaceView
     * and the content view to exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Loader.get().startLib(this)
        Logger.i(TAG, "onCreate")
        // An activity was already started earlier in this process.
        if (wasStarted) {
            // wasStarted is a companion flag set in onStart, so it is true here only when an
            // earlier instance in this same process reached onStart.
            LoggingProtocol.logEvent("process_reuse")
        }

        // Start the host activity tracer.
        ActivityTracer.init(this)
        ActivityTracer.get().onCreate(ActivityTracer.HostType.GAME, savedInstanceState)

        if (FeatureFlags.get().isGameActivityFeaturesEnabled()) {
            if (FeatureFlags.get().isStartupTelemetryEnabled()) {
                // firstLaunch is process-wide, so only the first instance created in the process
                // skips the event, and any later onCreate logs activity_recreated. It only changes
                // while both flags are on, so it stays true as long as startup telemetry is off.
                if (firstLaunch) {
                    firstLaunch = false
                } else {
                    LoggingProtocol.logEvent("activity_recreated")
                }
            }

            // Any tracked state other than the exact string "foreground" counts as a background
            // start.
            if (AppStateTracker.getAppState(this) != "foreground") {
                LoggingProtocol.logEvent("background_process_detected")
            }
        }
        LoggingProtocol.logEvent("main_activity_oncreate")

        // Runs at most once per process because of the companion flagsOverridden check inside.
        applyStartupFlagOverrides()

        // Exactly one initializer runs, chosen by the flag on every onCreate.
        if (FeatureFlags.get().useStartupInitializer()) {
            StartupInitializer.initialize(this)
        } else {
            LegacyStartupInitializer.initialize(this)
        }

        enableEdgeToEdge()

        SessionMonitor.getInstance().start(this)

        // The native settings and asset path must be in place before super.onCreate starts the
        // engine's surface.
        updateNativeSettings()

        // savedInstanceState == null marks a fresh launch. On a restore, push extras are still
        // collected, but the notification intent is not handled a second time.
        handleIntent(intent, "onCreate", savedInstanceState == null)

        if (FeatureFlags.get().showGameActivityToast()) {
            Toast.makeText(this, "Using GameActivity (for QA)", Toast.LENGTH_SHORT).show()
        }

        if (UserSession.getInstance().hasUserId()) {
            val userId = UserSession.getInstance().getUserId().toString()

            // The ArrayList constructor copies the manager's parameters, so appending the
            // recipient id leaves the manager's list unchanged.
            val parameters = ArrayList<NameValuePair>(PushNotificationManager.getSettingsParameters())
            parameters.add(NameValuePair("recipient_user_id", userId))

            EventStream.sendEvent(
                "androidNotificationsSettings",
                "onAppForeground",
                parameters,
                true,
            )
        }

        if (FeatureFlags.get().isPlatformEmergencyEnabled()) {
            Logger.i(TAG, "Attach platform emergency observer.")
            if (emergencyObserver == null) {
                emergencyObserver = PlatformEmergencyObserver()
            }
            // Reusing one observer across onCreate calls on the same instance avoids attaching two
            // different observers; the handler also gets this activity for its dialogs.
            PlatformSystemDialogHandler.attachObserver(emergencyObserver!!)
            PlatformSystemDialogHandler.setActivity(this)
        }

        // Creates the surface view and content view that every following step looks up.
        super.onCreate(savedInstanceState)
        InputManager.init(resources.configuration)
        // Needs super.onCreate to have set the content view, because it inflates into the view
        // found by contentViewId.
        addLoadingViews()

        // These fields are defined by the base class.
        val game = mSurfaceView ?: throw IllegalStateException("GameActivity SurfaceView failed to initialize")
        // The keyboard getter throws if the edit text view is missing, and each access reapplies
        // its font.
        val keyboard = this.keyboard
        nativeHelper.attachSurfaceInput(contentViewId, game, keyboard, surfaceState)

        // An enabled dispatcher callback consumes the back press, so the activity is not finished
        // by default and the engine decides what back means.
        onBackPressedDispatcher.addCallback {
            // Notify the game that the back button was pressed.
            Logger.d(TAG, "onBackPressed: ... notify Lua of this BACK button.")
            NativeGLInterface.nativeHandleBackPressed()
        }

        // Runs once per process; later instances skip both the crash read and the observer
        // registration.
        this.registerCrashObserver()
    }

    /**
     * Rebuilds the base context with one chosen locale and a matching layout direction before any
     * resources are used. The user locale wins when present; otherwise the app default applies.
     * For example, a null user locale value falls back to the default tag.
     */
    @Suppress("DEPRECATION")
    override fun attachBaseContext(newBase: Context) {
        // Apply the user locale if there is one, else the application default locale.
        val baseConfig = newBase.resources.configuration
        val defaultLocaleValue = LocaleManager.getInstance().getDefaultLocaleValue(newBase)
        val userLocaleValue = LocaleManager.getInstance().getUserLocaleValue()
        val description = baseConfig.javaClass.simpleName
        // Only the first base locale is read, and it is used only in the log line.
        val baseLocale = baseConfig.locales[0]
        val defaultLocale = defaultLocaleValue.getLocaleTag()
        val userLocale = userLocaleValue?.getLocaleTag()
        Logger.d(
            "rbx.locale",
            "$description -> Locale: base = $baseLocale; default = $defaultLocale; user = $userLocale",
        )

        val localeValue = userLocaleValue ?: defaultLocaleValue
        val primaryLocale = LocaleManager.toLocale(localeValue.getLocaleTag())
        baseConfig.setLocale(primaryLocale)
        baseConfig.setLayoutDirection(primaryLocale)
        // The wrapped context carries the chosen locale, so every string and layout this activity
        // loads follows it.
        super.attachBaseContext(newBase.createConfigurationContext(baseConfig))

        // Runs after super so the setup sees the locale-wrapped base context.
        ContextSetup.onBaseContextAttached(this)
    }

    // Allows other classes to get a reference to this activity without
    // worrying about it being an activity subclass/wrapper (like GameActivity or ComponentActivity).
    override fun getHostActivity(): Activity = this

    override fun applyOrientation() {
        applyDefaultOrientation()
    }

    /**
     * Dismisses any retry dialog, shows the loading bar again and asks the engine to retry
     * initialization.
     */
    override fun onLoadError() {
        refreshSplash()
        retryInit()
    }

    /**
     * Same steps as a load error: dismiss the retry dialog, show loading, retry the engine init.
     */
    override fun onReloadRequested() {
        refreshSplash()
        retryInit()
    }

    override fun showError(errorMessage: String) {
        showErrorDialog(errorMessage)
    }

    /**
     * Resolves the string resource in the activity's locale-wrapped context before showing it.
     */
    override fun showErrorById(@StringRes errorId: Int) {
        val errorMessage = getString(errorId)
        showErrorDialog(errorMessage)
    }

    /**
     * This host supplies no launcher config.
     */
    override fun getLauncherConfig(): LauncherConfig? {
        return null
    }

    // Entry points kept for lookup by name.

    @Keep
    fun bootstrapTheApp() {
        Logger.i(TAG, "Unpack assets in a background thread.")
        // Each call creates its own single-thread executor for the unpack work, shut down once
        // that work ends.
        val executor = Executors.newSingleThreadExecutor()
        // shutdown() right after submit still lets the queued unpack run to the end; it only stops
        // the executor from taking new tasks.
        executor.submit { unpackAssets() }
        executor.shutdown()
    }

    @Keep
    fun openWebActivity(
        url: String,
        title: String,
    ) {
        Logger.i(TAG, "openWebActivity: url = $url, title = $title")
        // runOnUiThread runs the block at once when already on the main thread and posts it
        // otherwise.
        runOnUiThread {
            WebNavigator.openWebPage(this, url, title, false, true)
        }
    }

    @Keep
    fun requestOrientationAsDefault() {
        Logger.i(TAG, "requestOrientationAsDefault")
        runOnUiThread {
            applyDefaultOrientation()
        }
    }

    @Keep
    fun showLeaveAppPrompt() {
        runOnUiThread {
            // The posted block can run after the activity is destroyed, so the dialog is skipped
            // then. Confirming the dialog finishes this activity.
            if (!isDestroyed) {
                LeaveAppDialog().showLeaveAppDialog(this) { finish() }
            }
        }
    }

    @Keep
    fun syncCookiesFromEngine() {
        runOnUiThread {
            CookieSync.syncFromEngine()
        }
    }

    @Keep
    fun promptNativePurchase(
        userId: Long,
        productId: String,
    ) {
        Logger.i(TAG, "promptNativePurchase: userId = $userId, productId = $productId")
        // Always the plain purchase path; no context, payload or session id is passed.
        purchaseManager.promptPurchase(userId, productId)
    }

    @Keep
    fun promptNativePurchaseWithContext(
        userId: Long,
        productId: String,
        context: NativePurchaseContext,
    ) {
        Logger.i(TAG, "promptNativePurchaseWithContext: userId = $userId, productId = $productId")
        // With the game-activity feature flag off, the purchase context is dropped and the plain
        // promptPurchase path runs.
        if (FeatureFlags.get().isGameActivityFeaturesEnabled()) {
            purchaseManager.promptPurchaseWithContext(userId, productId, context)
        } else {
            purchaseManager.promptPurchase(userId, productId)
        }
    }

    @Keep
    fun promptNativePurchaseWithPayload(
        userId: Long,
        robloxNativeProductId: String,
        payloadStr: String?,
    ) {
        Logger.i(
            TAG,
            "promptNativePurchaseWithPayload: userId = $userId, roblox-native-productId = $robloxNativeProductId",
        )
        // The payload is passed through as given and may be null.
        purchaseManager.promptPurchaseWithPayload(
            userId,
            robloxNativeProductId,
            payloadStr,
        )
    }

    /**
     * @param userId the Roblox user id checking out
     * @param productId the Roblox product id
     * @param paymentSessionId the Roblox payment session id
     */
    @Keep
    fun promptNativePurchaseWithPaymentSessionId(
        userId: Long,
        productId: String,
        paymentSessionId: String,
    ) {
        Logger.i(
            TAG,
            "promptNativePurchaseWithPaymentSessionId: userId = $userId, productId = $productId",
        )
        // With the feature flag off, the payment session id is ignored and the plain purchase path
        // runs.
        if (FeatureFlags.get().isGameActivityFeaturesEnabled()) {
            purchaseManager.promptPurchaseWithPaymentSessionId(userId, productId, paymentSessionId)
        } else {
            purchaseManager.promptPurchase(userId, productId)
        }
    }

    /**
     * Each access looks the view up again and reapplies the font; a missing view throws instead of
     * returning null.
     */
    val keyboard: RbxKeyboard
        get() {
            val editText =
                findViewById<RbxKeyboard>(IdIds.rbx_edit_text)
                    ?: throw IllegalStateException("`rbx_edit_text` not found. Was `inflateOverlayLayout` called?")
            FontHelper.applyFont(editText, this, "SourceSansPro-Regular.ttf")

            return editText
        }

    /**
     * Reflects only the latest intent, since handleIntent overwrites startedFor on every call.
     */
    fun isProtocolLaunch(): Boolean = startedFor == StartedForEnum.PROTOCOL_LAUNCH

    /**
     * True only while the lifecycle is in RESUMED; onInitFailed uses it to skip the retry dialog
     * when the activity is not in front.
     */
    private val isLifecycleResumed: Boolean
        get() = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    /** Obtains the appropriate [StartedForEnum] from the provided [intent]. */
    fun parseStartedFor(intent: Intent): StartedForEnum {
        // The extra may exist or not (if a direct intent was used).
        val extras = intent.extras
        if (extras != null) {
            // The bundle needs the enum's class loader to deserialize the Serializable extra.
            extras.classLoader = StartedForEnum::class.java.classLoader

            val parsedStartedFor =
                try {
                    // API 33 and above use the typed getter. Older versions use the deprecated
                    // getter with a safe cast, so a value of another type yields null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getSerializableExtra(STARTED_FOR_INTENT_KEY, StartedForEnum::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getSerializableExtra(STARTED_FOR_INTENT_KEY) as? StartedForEnum
                    }
                } catch (_: Throwable) {
                    null
                }
            if (parsedStartedFor != null) {
                return parsedStartedFor
            }
        }
        // Reached when there are no extras, no key, a wrong type or a read failure; for example, a
        // direct intent without the extra gives SYSTEM.
        return StartedForEnum.SYSTEM
    }

    /**
     * Manage intents sent or received to this activity.
     *
     * @param intent The intent sent to or received by this activity.
     * @param source  The source of this call.
     * @param isNewIntent false if this is launching an already running instance of the activity.
     */
    fun handleIntent(
        intent: Intent,
        source: String,
        isNewIntent: Boolean,
    ) {
        // A later onNewIntent without the extra resets startedFor to SYSTEM, even if the activity
        // was first opened from a push.
        startedFor = parseStartedFor(intent)
        Logger.i(TAG, "$source: Started for: $startedFor")
        when (startedFor) {
            StartedForEnum.LOADED_FROM_PUSH_NOTIFICATION -> {
                // Collect push notification.
                intent.extras?.let {
                    // Push extras are collected on every call, including restores where
                    // isNewIntent is false.
                    PushNotificationManager.getInstance().collect(it)
                }

                if (FeatureFlags.get().isGameActivityFeaturesEnabled()) {
                    // Handling the notification only for new intents keeps a recreated activity
                    // from acting on the same click twice.
                    if (isNewIntent) {
                        handleNotificationIntent(intent)
                    }
                }
            }
            else -> Unit
        }
    }

    /**
     * Check if there is a pending push notification and handle it if any.
     */
    fun processPushNotification() {
        // Pulls the manager's pending message on each resume. If linking cannot handle it, only a
        // warning is logged here.
        PushNotificationManager.getInstance().getPendingNotification()?.also { message ->
            Logger.i(TAG, "processPushNotification: Handle notifications using Linking...")
            if (!PushNotificationManager.getInstance().handleWithLinking(message)) {
                Logger.w(TAG, "processPushNotification: Handle legacy push notifications...")
            }
        }
    }

    /**
     * Check if the intent is from a push notification and handle metadata.
     *
     * @param intent The intent sent to or received by this activity.
     */
    fun handleNotificationIntent(intent: Intent) {
        intent.extras?.let {
            // Missing keys default to empty strings, so a notification without a version goes down
            // the branch below.
            val type = it.getString("EXTRA_NOTIFICATION_TYPE", "")
            val version = it.getString("EXTRA_NOTIFICATION_VERSION", "")

            // With an empty version, ChatNewMessage clears only the category named in the extras
            // ("" if absent). Any other type clears its stored list and delegates to the intent
            // handler.
            if (version.isEmpty()) {
                if (type == "ChatNewMessage") {
                    NotificationStore.getInstance().clearCategory(it.getString("EXTRA_CATEGORY", ""))
                } else {
                    NotificationStore.getInstance().getNotifications(type).clear()
                    NotificationIntentHandler.handle(intent, this)
                }
            }

            // The click is logged for every intent with extras, versioned or not, tagged with the
            // current app state and the push token.
            AnalyticsLogger.logPushEvent(
                "clicked",
                PushTokenStore().getToken(this, "GcmPlatform"),
                type,
                it.getString("EXTRA_NOTIFICATION_ID", ""),
                AppStateTracker.getAppState(this),
                true,
                version,
                "startup",
                NotificationIntentUtils.getTrackingInfo(intent),
            )

            // Called for every intent that has extras, after any type-specific handling above.
            NotificationIntentHandler.handleIntent(this, intent, true)
        }
    }

    fun applyStartupFlagOverrides() {
        // flagsOverridden lives in the companion object, so recreated activities in the same
        // process skip this.
        if (flagsOverridden) {
            // This needs to happen only once per process.
            return
        }
        flagsOverridden = true

        val flagsToEnable = emptyList<String>()

        Logger.d(
            TAG,
            buildString {
                append("overrideFlagsAtStartup: count = ")
                append(flagsToEnable.size)
            },
        )

        // Each named flag must exist, be uncached and be boolean, or error() throws and aborts
        // onCreate. Each flag is set to true and recorded as name, old and new value. For example,
        // a flag that was false logs "name : false => true".
        val enablingMessage =
            flagsToEnable.map { flagName ->
                val flag =
                    FeatureFlags.get().getFlag(flagName)
                        ?: error("Flag $flagName is not found.")
                if (flag.isCached()) {
                    error("Flag $flagName is cached and not supported.")
                }
                val booleanFlag =
                    flag as? Flag.BooleanFlag
                        ?: error("Flag $flagName is not a boolean flag.")
                val oldValue: Boolean = booleanFlag.valueOf()
                booleanFlag.setValue(true)
                Triple(flagName, oldValue, booleanFlag.valueOf())
            }

        Logger.i(
            TAG,
            enablingMessage.joinToString(
                prefix = "overrideFlagsAtStartup:",
                transform = { (flag, old, new) -> "\n\t$flag : $old => $new" },
            ),
        )
    }

    fun updateNativeSettings() {
        // Returns at once; this load continues on an IO thread while the synchronous steps below
        // run.
        CoroutineScope(Dispatchers.IO).launch {
            NativeSettingsReader.getInstance().load(applicationContext) { message ->
                NativeSettingsReader.log(message)
            }
        }

        val shouldLogTiming = FeatureFlags.get().logNativeSettingsTiming()
        // The timing events bracket only the synchronous preference load.
        if (shouldLogTiming) {
            LoggingProtocol.logEvent("update_native_settings_begin")
        }
        PreferencesHelper.loadNativeSettings()
        if (shouldLogTiming) {
            LoggingProtocol.logEvent("update_native_settings_end")
        }

        val globalBasePersistentStorageDir = AssetStorage.getInstance().getAssetPath()
        // The engine needs the asset path before it starts loading.
        nativeSetAssetPath(globalBasePersistentStorageDir)

        if (FeatureFlags.get().isVersionBCacheEnabled()) {
            val context = applicationContext
            val versionBCacheMiss =
                FlagCacheUtils.getVersionBCacheChannelMiss(context)
            // No cache miss enables the version-B flag cache, with persistent storage chosen by
            // its flag. Any miss is logged as a counter named after its label, and the cache stays
            // off.
            if (versionBCacheMiss == null) {
                nativeEnableVersionBFlagCache(FeatureFlags.get().useVersionBCachePersistentStorage())
            } else {
                LoggingProtocol.logCounter("vb_cache_${versionBCacheMiss.getLabel()}")
            }
        }

        if (DevSettings.isFlagOverridesEnabled()) {
            val flagOverrideStore = FlagOverrideStore(applicationContext)
            val overrides = flagOverrideStore.readOverrides()

            // Make one native call to update the stored overrides.
            overrides?.let { nativePreloadFlagOverrides(it) }
        }
    }

    /**
     * Apply the default orientation for Roblox.
     */
    private fun applyDefaultOrientation() {
        // A full VR experience or a locked orientation keeps whatever orientation is currently
        // set.
        if (PreferencesHelper.isFullVRExperience() || PreferencesHelper.isOrientationLocked()) {
            return
        }

        // Checks run in order, so when any orientation is allowed, FULL_USER wins even if portrait
        // mode is also set. Landscape is the fallback.
        requestedOrientation =
            when {
                PreferencesHelper.allowsAnyOrientation() -> ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                PreferencesHelper.isPortraitMode() -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
    }

    /**
     * Shows or hides the loading bar.
     */
    fun setLoadingVisible(visible: Boolean) {
        // Do not show loading view when full VR experience is enabled.
        if (PreferencesHelper.isFullVRExperience()) {
            Logger.d(TAG, "updateLoadingView is disabled to disable loading screen for full VR experience.")
            return
        }

        // loadingBar stays null when the plain background is used, so this is a no-op then. Hiding
        // uses GONE, so the bar takes no layout space.
        loadingBar?.let { progressBar ->
            progressBar.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    fun retryInit() {
        // Shows the bar before the native retry so progress is visible while the engine restarts
        // init.
        setLoadingVisible(true)
        nativeRetryInit()
    }

    /**
     * Runs on the bootstrap executor thread, so UI work like starting keyboardHost is posted to
     * the main thread.
     */
    fun unpackAssets() {
        Logger.i(TAG, "Set up context and start to unpack assets:")

        val assetStorage = AssetStorage.getInstance()
        assetStorage.getAssetPath()

        runOnUiThread {
            keyboardHost.start()
        }

        if (FeatureFlags.get().isPlatformEmergencyEnabled()) {
            // Wait for platform emergency states before setting the engine init params.
            Logger.i(TAG, "runAndWaitToUnpackAssets: check for platform emergency...")
            val observer = emergencyObserver
            // With the emergency flag on, init params wait for the observer's whenReady callback.
            // Without an observer, or with the flag off, they are sent right away.
            if (observer != null) {
                observer.whenReady { initEngineParams() }
            } else {
                initEngineParams()
            }
        } else {
            initEngineParams()
        }
    }

    fun onInitFailed() {
        // In a full VR experience there is no retry dialog; a toast is shown and the activity
        // finishes.
        if (PreferencesHelper.isFullVRExperience()) {
            ToastHelper.show(this, StringIds.load_failed)
            finish()
            return
        }
        setLoadingVisible(false)
        // When not resumed, the loading bar is hidden but no dialog appears.
        if (isLifecycleResumed) {
            showRetryDialog(StringIds.load_failed)
        }
    }

    @Synchronized
    fun initEngineParams() {
        if (initialized.compareAndSet(false, true)) {
            Logger.i(TAG, "setInitParamsForEngine: initializing")
            // Device info goes to the engine before the init params are built.
            NativeSettingsInterface.nativeSetDeviceInfo(DeviceInfoProvider.getDeviceInfo(this))
            val initParamsToEngine = InitParams.builder()
            val locales = DeviceInfoProvider.getLocaleInfo(this, this)
            initParamsToEngine.setLocale(locales.getLocale())
            initParamsToEngine.setLanguage(locales.getLanguage())
            val autoTestParam = PreferencesHelper.getAutoTestParam()
            initParamsToEngine.setAutoTestParam(autoTestParam)
            val enableGlobalOverlay = PreferencesHelper.isGlobalOverlayEnabled()
            initParamsToEngine.setGlobalOverlayEnabled(enableGlobalOverlay)
            val vrEnabled = PreferencesHelper.isVREnabled()
            initParamsToEngine.setVREnabled(vrEnabled)
            val forceMouseCapture = PreferencesHelper.isMouseCaptureForced()
            initParamsToEngine.setForceMouseCapture(forceMouseCapture)

            val fullVRExperience = PreferencesHelper.isFullVRExperience()
            initParamsToEngine.setFullVRExperience(fullVRExperience)

            val firstForegroundMillis = 0L
            initParamsToEngine.setFirstForegroundMillis(firstForegroundMillis)

            if (FeatureFlags.get().isGameActivityFeaturesEnabled()) {
                // Launch info is added only when both the game-activity and launch-info flags are
                // on.
                if (FeatureFlags.get().isLaunchInfoForEngineEnabled()) {
                    initParamsToEngine.setLaunchInfo(LaunchInfo.get())
                }
            }

            val params = initParamsToEngine.build()
            // Sent once per activity instance; the companion native method takes the whole built
            // InitParams.
            nativeAppBridgeSetInitParams(params)
        } else {
            Logger.i(TAG, "setInitParamsForEngine: already initialized")
        }
    }

    fun showRetryDialog(
        @StringRes errorMessageId: Int,
    ) {
        // Each shown retry dialog is counted as a retry during the splash.
        LoggingProtocol.logEvent("retry_during_splash")
        RetryDialog.show(this, errorMessageId)
    }

    fun refreshSplash() {
        // Only dismisses the retry dialog; the splash view itself is left as it is.
        RetryDialog.dismiss(this)
    }

    /** Called once the engine's flags are loaded and applied. */
    fun onFlagsInitialized() {
        Logger.i(TAG, "onFlagsInitialized")
        LoggingProtocol.logEvent("flags_initialized")
    }

    fun dismissRetryDialog() {
        // Same as refreshSplash.
        refreshSplash()
    }

    /**
     * CrashFlagObserver calls this from its onStop when the game-activity feature flag is on.
     */
    fun cleanupOnLeave(context: Context) {
        NativeReportingInterface.stopPushNotificationSession()

        // Flush runs before stop so queued events are sent before the uploader stops, and later
        // events are then disabled at the stream.
        EventUploader.getInstance().flush()
        EventUploader.getInstance().stop()
        EventStream.setEnabled(false)

        // The flush worker is scheduled only when the flush flag is on together with either the
        // on-stop flag or diagnostics collection.
        if (FeatureFlags.get().isTelemetryFlushEnabled()) {
            if (FeatureFlags.get().isTelemetryFlushOnStopEnabled() ||
                FeatureFlags.get().isDiagnosticsCollectionEnabled()
            ) {
                TelemetryFlushWorker.schedule(context)
            }
        }
    }

    fun hideSplashScreen() {
        Logger.d(TAG, "... Hide the progress bar.")
        // splashScreen is lateinit, so calling this before addLoadingViews throws.
        splashScreen.visibility = View.GONE
    }

    private lateinit var splashScreen: View
    /**
     * Stays null with the plain background config, which makes setLoadingVisible do nothing.
     */
    private var loadingBar: LoadingBar? = null
    /**
     * Set in addLoadingViews and handed to overlayManager.
     */
    private lateinit var webOverlayView: View

    /**
     * Apply new layout with loading views to the [GameActivity].
     */
    fun addLoadingViews() {
        // Needs the view found by contentViewId to be a ViewGroup, otherwise the cast throws.
        Logger.i(TAG, "Adding our custom loading view...")
        val surfaceView: View =
            findViewById(contentViewId)
                ?: error("Surface view not created or expected view hierarchy not matching.")

        val rootView = surfaceView as ViewGroup
        // Inflating with a root attaches the layout and returns the root, so the lookups below
        // search the whole root view.
        val expandedView = layoutInflater.inflate(LayoutIds.activity_game, rootView)

        // Find our roblox splash view (our client side loading view).
        splashScreen =
            expandedView.findViewById<View>(IdIds.loading_layout)
                ?: throw IllegalStateException("`loading_layout` not found in the `activity_game` layout")

        splashScreen.visibility = View.VISIBLE

        webOverlayView =
            expandedView.findViewById<View>(IdIds.web_overlay_layout)
                ?: throw IllegalStateException("`web_overlay_layout` not found in the `activity_game` layout")

        val progressBarStub =
            expandedView.findViewById<ViewStub>(IdIds.loading_content_stub)
                ?: throw IllegalStateException("`loading_content_stub` not found in the `activity_game` layout")

        // The plain background leaves the stub uninflated and loadingBar null; otherwise the stub
        // is inflated and its progress view becomes loadingBar.
        when {
            LoadingScreenConfig.usePlainBackground() -> {
                // No progress bar, only a flat background.
                splashScreen.setBackgroundColor(Color.BLACK)
            }

            else -> {
                val progressView =
                    progressBarStub.inflate().findViewById<LoadingBar>(IdIds.loading_progress_view)
                        ?: error("`loading_progress_view` not found in `loading_content`")
                progressView.visibility = View.VISIBLE
                loadingBar = progressView
            }
        }

        // Must come after the overlay view lookup above, since the manager receives that exact
        // view.
        overlayManager.setOverlayView(webOverlayView)
    }

    fun showErrorDialog(message: String) {
        // Showing a dialog on a destroyed activity would fail, so the message is dropped then.
        if (isDestroyed) {
            return
        }
        // The OK button has a null listener, so it only dismisses the dialog.
        AlertDialog.Builder(this)
            .setPositiveButton(StringIds.dialog_ok, null)
            .setMessage(message)
            .show()
    }

    fun registerCrashObserver() {
        // The companion flag makes this run once per process, so the observer is never added
        // twice.
        if (crashObserverAttached) {
            return
        }
        crashObserverAttached = true

        // Read the crash flag left by the previous session.
        val context = applicationContext
        // Must be read before addObserver, because registering on an already-started process
        // lifecycle runs onStart at once and writes true again. A crash marker left from the last
        // run therefore reads true here.
        val crashExistsValue = PreferencesHelper.getKeyValues(context).getBoolean("ROBLOXCrash", false)
        CrashState
            .getInstance()
            .setCrashedLastSession(crashExistsValue)

        // Register the crash flag observer.
        val crashFlagObserver = CrashFlagObserver(context, this)
        // Registered on the process lifecycle, so the marker follows the whole app's start and
        // stop, not this activity's.
        ProcessLifecycleOwner.get().lifecycle.addObserver(crashFlagObserver)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        super.surfaceCreated(holder)
        // A surface created while the activity is already destroyed is still marked unavailable.
        surfaceState.setAvailable(!isDestroyed)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Update the surface state before the window is destroyed.
        surfaceState.setAvailable(false)
        super.surfaceDestroyed(holder)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the share request code is handled. The engine receives a successful
        // RequestResultEvent whatever the result code, and the relay then gets the data, which may
        // be null.
        if (requestCode == NativeHelper.REQUEST_CODE_SHARE) {
            if (FeatureFlags.get().isGameActivityFeaturesEnabled()) {
                RequestResultHandler.onResult()
                val bridgeEvent: BridgeEvent = RequestResultEvent(true)
                NativeGLInterface.nativeBroadcastEventWithNamespace(
                    bridgeEvent.eventName,
                    bridgeEvent.namespace,
                    bridgeEvent.detail,
                )

                if (FeatureFlags.get().isActivityResultRelayEnabled()) {
                    ActivityResultRelay.getInstance().deliver(data)
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        InputManager.onConfigurationChanged(newConfig)
        SystemThemeProtocol.onConfigurationChanged()
        // Insets are refreshed only when forwarding configuration changes is enabled; input and
        // theme are always told.
        if (PreferencesHelper.shouldForwardConfigurationChanges()) {
            nativeHelper.refreshWindowInsets()
        }
    }

    override fun onDestroy() {
        Logger.i(TAG, "onDestroy. isFinishing = $isFinishing")

        // Accessing keyboardHost here creates it if it was never created.
        keyboardHost.release()
        if (emergencyObserver != null) {
            Logger.i(TAG, "Detach platform emergency observer.")
            PlatformSystemDialogHandler.detachObserver(emergencyObserver!!)
            emergencyObserver = null
        }
        super.onDestroy()
    }

    /**
     * When InputManager consumes the key, the base GameActivity never sees the event.
     */
    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent,
    ): Boolean = InputManager.onKeyDown(event) || super.onKeyDown(keyCode, event)

    /**
     * Same rule as onKeyDown: InputManager first, then the base class.
     */
    override fun onKeyUp(
        keyCode: Int,
        event: KeyEvent,
    ): Boolean = InputManager.onKeyUp(event) || super.onKeyUp(keyCode, event)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this flag, getIntent keeps returning the original launch intent.
        if (FeatureFlags.get().updateIntentOnNewIntent()) {
            setIntent(intent)
        }
        // Always treated as a new intent, so a push click on a running activity is handled.
        handleIntent(intent, "onNewIntent", true)
    }

    override fun onPause() {
        super.onPause()

        if (FeatureFlags.get().isStartupTelemetryEnabled()) {
            // Detect backgrounding before the activity becomes interactive.
            if (::splashScreen.isInitialized && splashScreen.visibility == View.VISIBLE && !isFinishing) {
                Logger.w(TAG, "onPause: MainGameActivity backgrounded before becoming interactive.")
                LoggingProtocol.logEvent("startup_interrupted")
            }
        }

        // Notify host activity tracer.
        ActivityTracer.get().onPause(ActivityTracer.HostType.GAME)

        if (FeatureFlags.get().isGameActivityFeaturesEnabled()) {
            // Logged on every pause when the feature flag is on.
            AnalyticsLogger.logAppEvent("onAppBackground")
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The base result handling runs first, then the app-wide permission handler gets the same
        // arguments.
        AppServices
            .getInstance()
            .getPermissionHandler()
            .onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        Logger.i(TAG, "onResume:")
        super.onResume()

        PushNotificationManager.getInstance().onActivityResumed(this)

        // Runs on every resume, so a notification that arrived while the app was in the background
        // is handled when the user returns.
        processPushNotification()

        // Launch telemetry is told about the resume only for protocol launches still pending.
        if (startedFor == StartedForEnum.PROTOCOL_LAUNCH) {
            if (LaunchState.isLaunchPending()) {
                LaunchTelemetry.getInstance().onResumed()
            }
        }

        if (UserSession.getInstance().isLoggedIn()) {
            Logger.i(TAG, "onResume: ... (Logged in) Try to grant pending purchases.")
            IAPPurchaseManager.grantPendingPurchases(this, true)
        }

        // The resume handler is called only when the services report themselves available.
        if (ServicesAvailability.isAvailable()) {
            AppServices.getInstance().getResumeHandler().onActivityResumed(this)
        }
    }

    override fun onStart() {
        super.onStart()
        // A later onCreate in the same process reads this to log process reuse.
        wasStarted = true

        // Notify host activity tracer.
        ActivityTracer.get().onStart()
    }

    /**
     * The private vars here are process-wide and never reset, so their once-only steps stay
     * skipped for all later instances.
     */
    companion object {
        private const val TAG = "MainGameActivity"

        /** Set once the startup flag overrides were applied in this process. */
        private var flagsOverridden = false

        /** Set once an activity instance was started in this process. */
        private var wasStarted = false

        /** Set once the crash flag observer was registered in this process. */
        private var crashObserverAttached = false

        /** True until the first activity instance of the process is created. */
        private var firstLaunch = true

        /**
         * Private, static and kept so it stays reachable by name.
         */
        @Keep
        @JvmStatic
        private fun getAppUpgradeKey(): String {
            return PreferencesHelper.getAppUpgradeKey()
        }

        /*
         * Defines the key for the intent's extra.
         */
        private const val STARTED_FOR_INTENT_KEY = "STARTED_FOR_INTENT_KEY"

        /**
         * Creates an [Intent] that can be used to start this activity, starting for [reason].
         */
        @JvmStatic
        fun createStartIntent(
            packageContext: Context,
            reason: StartedForEnum,
        ): Intent =
            Intent(packageContext, MainGameActivity::class.java)
                .putExtra(STARTED_FOR_INTENT_KEY, reason)

        // region Native methods

        /**
         * Pass the init params to the engine.
         */
        @JvmStatic
        external fun nativeAppBridgeSetInitParams(initParams: InitParams?)

        /**
         * Called only when no version-B cache miss was found.
         */
        @JvmStatic
        private external fun nativeEnableVersionBFlagCache(usePersistentStorage: Boolean)

        /**
         * Receives all stored overrides in one string and one call.
         */
        @JvmStatic
        private external fun nativePreloadFlagOverrides(overrides: String)

        /**
         * Called by retryInit after the loading bar is shown again.
         */
        @JvmStatic
        external fun nativeRetryInit()

        /**
         * Fed with the asset path during updateNativeSettings.
         */
        @JvmStatic
        private external fun nativeSetAssetPath(assetPath: String)

        // endregion
    }
}
