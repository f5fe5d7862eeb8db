/*
 * Connects the game activity's lifecycle to app services and receives the native engine's
 * callbacks, the `@Keep` methods prefixed `gameActivity_`. Four fields (`visible`, `foreground`,
 * `engineInitialized` and `inExperience`) record where the activity and engine are. The gated
 * methods `onForegroundOrEngineInitialized`, `onVisibleOrLogin` and `onForegroundOrLogin` are
 * called both from lifecycle events and from engine callbacks, so their setup runs as soon as the
 * later of their conditions becomes true. Most engine callbacks move their work onto the UI thread
 * with `runOnUiThread`. The flags-loaded callback stores `connectivityV2Enabled`, which the
 * engine-initialized callback reads. `attachSurfaceInput` creates the touch and keyboard handlers
 * that the input callbacks use.
 */
package com.fenrotor.client.startup

import activityregistry.ActivityRegistry
import ads.AdsHelper
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.view.Display
import android.view.SurfaceView
import android.view.WindowManager
import android.webkit.WebSettings
import androidx.annotation.Keep
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import appearance.AppearanceManager
import applifecycle.AppLifecycleObservers
import app.startup.PreviousExitReporter
import appinfo.StartupState
import appinfo.WebViewUserAgent
import appusage.AppUsageObserver
import appusage.AppUsageObserverV2
import attribution.AttributionTracker
import audio.RtcAudioManager
import background.BackgroundTaskScheduler
import banner.BannerController

import com.fenrotor.client.AppUpgradeChecker
import com.fenrotor.client.RbxKeyboard
import com.fenrotor.client.ShareAppChosenReceiver
import com.fenrotor.client.ossearch.OsSearchIndexer
import com.fenrotor.client.shortcuts.PinShortcutHandler
import com.fenrotor.client.widgets.RecentlyPlayedWidgetHandler
import com.fenrotor.engine.jni.NativeAppBridgeInterface
import com.fenrotor.engine.jni.NativeGLInterface
import com.fenrotor.engine.jni.NativeGLJavaInterface
import com.fenrotor.engine.jni.NativeReportingInterface
import com.fenrotor.engine.jni.NativeSettingsInterface
import com.fenrotor.engine.jni.locale.NativeLocaleJavaInterface
import com.fenrotor.engine.jni.memstorage.MemStorage
import com.fenrotor.engine.jni.model.NativeTextBoxInfo
import com.fenrotor.platform.util.DeviceUtils
import com.fenrotor.protocols.apphangmonitor.AppHangMonitor
import com.fenrotor.protocols.calling.CallingHandler
import com.fenrotor.protocols.connectivityv2.ConnectivityV2Monitor
import com.fenrotor.protocols.devicedisplay.DeviceDisplayHandler
import com.fenrotor.protocols.externalidentity.ExternalIdentityHandler
import com.fenrotor.protocols.mediapicker.MediaPickerProtocol
import com.fenrotor.universalapp.appratingprompt.AppRatingPromptHandler
import com.fenrotor.universalapp.facialageestimation.FacialAgeEstimationProtocol
import com.fenrotor.universalapp.logging.LoggingProtocol
import com.fenrotor.universalapp.systemtheme.SystemThemeProtocol

import common.LaunchTracker
import app.device.PreferencesHelper
import common.ServiceLocator
import common.SystemBars

import controllers.ControllerManager

import cookies.CookieConfig
import cookies.CookieStore
import cookies.CookieSync

import darkmode.DarkModeApplier
import darkmode.DarkModeState
import darkmode.ThemeChangeHandler

import dynamicmodules.DeferredModuleLoader
import dynamicmodules.ModuleDownloadConfig
import dynamicmodules.WebRtcSdk
import dynamicmodules.WebRtcSdkFlags

import experience.ExperienceState

import app.flags.FeatureFlags

import gameui.GameStreamingMode
import gameui.GameUiObserver
import gameui.HudController
import gameui.KeyboardTextBoxHandler
import gameui.SecondaryController
import gameui.TextBoxHandler

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import locale.LocaleProvider

import mediapicker.MediaPermissionChecker

import monitoring.UsageMonitor

import notifications.MessageGatewayService

import org.fmod.FMOD
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

import permissions.PermissionType

import qrcode.QrCodeScanner

import session.EventReporter
import session.UserSession
import session.NotificationCenter
import session.SessionManager

import shareanalytics.ShareAnalytics

import sharing.ShareSheetManager

import shellflags.ShellFlagFormatter
import shellflags.ShellFlagSync

import sms.SmsCodeParsedEvent

import telemetry.PerformanceTracer
import telemetry.TelemetryInitializer

import theme.SystemTheme

import touch.TouchHandler

import tracking.ForegroundActivityTracker

import upgrade.UpgradeDialog

import util.AdvertisingIdProvider
import util.BuildInfo
import util.FacialAgeEstimationSetup
import logging.Logger
import util.PreferencesFile

import visibility.AppVisibilityTracker

// region Lifecycle
/**
 * Receives native engine callbacks and lifecycle events for the game activity.
 */
class NativeHelper(
    private val activity: MainGameActivity,
    private val upgradeDialog: UpgradeDialog,
    private val adsHelper: AdsHelper,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    /**
     * Created by `attachSurfaceInput`. Until then it is null, so the resume, pause and
     * motion-listening calls do nothing.
     */
    private var touchHandler: TouchHandler? = null

    /**
     * Also created by `attachSurfaceInput`. Until then the keyboard and text box callbacks do
     * nothing.
     */
    private var textBoxHandler: TextBoxHandler? = null

    /**
     * True from ON_START to ON_STOP. Together with login state it decides whether
     * `onVisibleOrLogin` adds the notification listener. It also decides whether a newly created
     * hang monitor resumes at once.
     */
    private var visible: Boolean = false
    /**
     * True from ON_RESUME to ON_PAUSE. It gates the upgrade check, the engine-ready setup and
     * showing the banner again after an experience ends.
     */
    private var foreground: Boolean = false

    /**
     * Set only by `gameActivity_onEngineInitialized` and never reset in this class, so once true
     * it stays true for this helper.
     */
    private var engineInitialized: Boolean = false

    /**
     * Set from the place id in `gameActivity_onGameLoaded` and set true by
     * `gameActivity_onExperienceStart`. It is cleared by `gameActivity_onExperienceStop` only when
     * app bridge V2 is on. `adjustWindowInsets` and the suspend report in ON_STOP read it.
     */
    private var inExperience: Boolean = false

    @Volatile
    private var connectivityV2Enabled: Boolean = false

    /**
     * Created and attached in ON_CREATE, then disposed and nulled in ON_DESTROY.
     */
    private var rtcAudioManager: RtcAudioManager? = null

    /**
     * Created lazily inside the flags-loaded UI block. ON_START and ON_STOP can resume or pause it
     * only after that, through the safe calls.
     */
    private var appHangMonitor: AppHangMonitor? = null

    /**
     * Stored by `attachSurfaceInput` and passed to the QR scanner. It stays 0 until input is
     * attached.
     */
    private var contentViewId: Int = 0

    /**
     * Built by `startOverlays` and released by `stopOverlays`. The null check there makes sure
     * only one instance is started.
     */
    private var hudController: HudController? = null

    /**
     * Follows the same create-once and release-on-destroy pattern as `hudController`.
     */
    private var secondaryController: SecondaryController? = null

    /**
     * Holds the exact listener instance so that `unregisterDisplayListener` can remove it. It
     * stays null when app bridge V2 is off or no `DisplayManager` is available.
     */
    private var displayListener: DisplayManager.DisplayListener? = null

    /**
     * One observer handles every activity event. Each event's setup is paired with a teardown in
     * the opposite event: START with STOP, RESUME with PAUSE, and CREATE with DESTROY.
     */
    private val lifecycleObserver = LifecycleEventObserver { owner, event ->
        Logger.d(TAG, "onStateChanged: event: $event")
        when (event) {
            // Attaches singletons to the activity and registers observers behind feature flags.
            // Each observer added here then receives the activity's later lifecycle events on its
            // own.
            Lifecycle.Event.ON_CREATE -> {
                ActivityRegistry.getInstance().onCreate(activity)

                NativeLocaleJavaInterface.setImplementation(LocaleProvider())

                NotificationCenter.getInstance().attach(activity)

                Logger.d(TAG, "Initializing RTC audio manager.")
                // The service locator builds the manager from the application context, and it is
                // then attached to the activity. Keeping the reference lets ON_DESTROY dispose it.
                val audioManager = ServiceLocator.getInstance().createRtcAudioManager(activity.applicationContext).apply {
                    attach(activity)
                }
                rtcAudioManager = audioManager

                // Marks the window `FLAG_SECURE`, which blocks screenshots and screen recording,
                // until someone logs in. `gameActivity_onDidLogInReceived` clears it under the
                // same flag.
                if (FeatureFlags.get().isSecureWindowBeforeLoginEnabled() && !SessionManager.isSessionActive()) {
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }

                if (FeatureFlags.get().isAttributionTrackingEnabled()) {
                    activity.lifecycle.addObserver(AttributionTracker)
                }
                if (FeatureFlags.get().isAppUsageTrackingEnabled()) {
                    // When both usage flags are on, the V2 observer is used instead of the V1
                    // observer. At most one of them is ever registered.
                    if (FeatureFlags.get().isAppUsageTrackingV2Enabled()) {
                        activity.lifecycle.addObserver(AppUsageObserverV2)
                    } else {
                        activity.lifecycle.addObserver(AppUsageObserver)
                    }
                }

                MediaPickerProtocol.getInstance().attach(activity)
                ServiceLocator.getInstance().identityProtocol().attach(activity)
                // Both getters are installed here and set back to null in ON_DESTROY, so each
                // registration has a matching removal.
                NativeGLJavaInterface.setWebviewUserAgentGetter(webViewUserAgentGetter)
                NativeGLJavaInterface.setMobileAdvertisingIdGetter(mobileAdvertisingIdGetter)

                AppearanceManager.getInstance().initialize()

                adsHelper.attach(activity)

                // When the flag is on, the module config is registered and its download is
                // requested straight away, during activity creation rather than later.
                if (WebRtcSdkFlags.isDownloadEnabled()) {
                    WebRtcSdk.registerModules(
                        mapOf(
                            "webrtcsdk" to ModuleDownloadConfig(3, 2000L),
                        )
                    )
                    Logger.i(TAG, "Requesting WebRTC SDK module download immediately.")
                    WebRtcSdk.requestDownload("webrtcsdk")
                }

                if (FacialAgeEstimationSetup.isEnabled()) {
                    FacialAgeEstimationSetup.setup(WebRtcSdk, TAG)
                    // This observer is added to `owner.lifecycle`. Because `lifecycleObserver` is
                    // registered only on `activity.lifecycle`, `owner` is that same activity.
                    owner.lifecycle.addObserver(FacialAgeEstimationProtocol)
                }
                if (FeatureFlags.get().isGameUiObserverEnabled()) {
                    activity.lifecycle.addObserver(GameUiObserver)
                }

                // `DeviceDisplayHandler` is registered once if either of the two display flags is
                // set.
                if (FeatureFlags.get().isDeviceDisplayHandlerEnabled() || FeatureFlags.get().isDisplayInfoProtocolEnabled()) {
                    activity.lifecycle.addObserver(DeviceDisplayHandler)
                }

                if (FeatureFlags.get().isExternalIdentityEnabled()) {
                    activity.lifecycle.addObserver(ExternalIdentityHandler)
                }

                // App bridge V2 also starts reporting display refresh rates. The listener
                // registered here is removed in ON_DESTROY.
                if (FeatureFlags.get().isAppBridgeV2Enabled()) {
                    activity.lifecycle.addObserver(AppLifecycleObservers.create())
                    registerDisplayListener()
                }
            }

            Lifecycle.Event.ON_START -> {
                // Set before `onVisibleOrLogin` below, so that call sees the activity as visible.
                visible = true

                // The engine is told the app is no longer suspended. ON_STOP reports it suspended
                // again, unless an experience is running.
                if (FeatureFlags.get().isAppBridgeV2Enabled() && FeatureFlags.get().isAppSuspendReportingEnabled()) {
                    NativeReportingInterface.setAppSuspended(false)
                }

                AppVisibilityTracker.getInstance().onStart()

                // The notification listener needs both visibility and a login. This call covers
                // the case where login came first, and the login callback covers the case where
                // visibility came first.
                onVisibleOrLogin()

                // The cookie listener added here is removed in ON_STOP. The flush, keyed by the
                // base URL, runs only when cookie sync is enabled and the config asks for a flush
                // on start.
                CookieSync.getInstance().addListener(cookieChangeListener)
                if (FeatureFlags.get().isCookieSyncEnabled() && CookieConfig.shouldFlushOnStart()) {
                    CookieSync.getInstance().flush(PreferencesHelper.getBaseUrl())
                }

                EventReporter.getInstance().onAppStart()

                // Registration is needed for `onCodeParsedFromSMS` to receive events. Greenrobot
                // EventBus throws if a subscriber registers twice, so it is balanced by the
                // unregister in ON_STOP.
                EventBus.getDefault().register(this)

                // Null until flags have been processed. In that case the hang monitor is resumed
                // at creation time instead, because `visible` is already true.
                appHangMonitor?.resume()

                UsageMonitor.getInstance().start()
                ControllerManager.getInstance().start(activity)
            }

            Lifecycle.Event.ON_RESUME -> {
                // `foreground` is set first so that the gated calls that follow see the activity
                // as resumed.
                foreground = true
                adjustWindowInsets()
                onForegroundOrLogin()
                onForegroundOrEngineInitialized()
                // Motion listening starts off on each resume. It is switched on only when the
                // engine calls `gameActivity_onMotionEventListening`.
                touchHandler?.setMotionEventListening(false)
                // `handleLifecycle` accepts only ON_RESUME and ON_STOP, so it is called only from
                // those two branches.
                handleLifecycle(activity, event)
                ForegroundActivityTracker.getInstance().onResume(activity)
                // The share receiver intent is registered on each resume under
                // `REQUEST_CODE_SHARE` and unregistered on pause. The chosen target's key and
                // value go to `ShareAnalytics`.
                ShareSheetManager.getInstance().register(activity, Intent(activity, ShareAppChosenReceiver::class.java), REQUEST_CODE_SHARE) { key, value -> ShareAnalytics.onShareTargetChosen(key, value) }
            }

            Lifecycle.Event.ON_PAUSE -> {
                // Clearing `foreground` makes a later experience stop leave the banner hidden. The
                // touch handler stops, and the banner is hidden while the activity is paused.
                foreground = false
                touchHandler?.stop()
                BannerController.getInstance().hide()
                ForegroundActivityTracker.getInstance().onPause(activity)
                ShareSheetManager.getInstance().unregister()
            }

            Lifecycle.Event.ON_STOP -> {
                visible = false
                // The app is reported as suspended only when app bridge V2 and suspend reporting
                // are both on and no experience is running.
                if (FeatureFlags.get().isAppBridgeV2Enabled() && FeatureFlags.get().isAppSuspendReportingEnabled() && !inExperience) {
                    NativeReportingInterface.setAppSuspended(true)
                }
                EventBus.getDefault().unregister(this)

                AppVisibilityTracker.getInstance().onStop()

                // Removes the listener that `onVisibleOrLogin` may have added, using the same
                // `eventListener` instance.
                NotificationCenter.getInstance().removeListener(eventListener)

                handleLifecycle(activity, event)

                // Removes the cookie listener added in ON_START, so cookie changes are not handled
                // while the activity is stopped.
                CookieSync.getInstance().removeListener(cookieChangeListener)

                appHangMonitor?.pause()

                UsageMonitor.getInstance().stop()
                ControllerManager.getInstance().stop()
            }

            Lifecycle.Event.ON_DESTROY -> {
                Logger.d(TAG, "Disposing RTC audio manager.")
                // Dispose first, then drop the reference, so nothing reaches a disposed manager
                // through this field.
                rtcAudioManager?.dispose()
                rtcAudioManager = null

                NativeGLJavaInterface.setWebviewUserAgentGetter(null)
                NativeGLJavaInterface.setMobileAdvertisingIdGetter(null)
                adsHelper.detach()

                unregisterDisplayListener()
                // Overlay references are nulled here. `startOverlays` also refuses to run on a
                // destroyed activity, so a late UI-thread post cannot rebuild them.
                stopOverlays()
            }

            Lifecycle.Event.ON_ANY -> { /* Do nothing i.e. do not crash. */
            }
        }
    }

    /**
     * Kept as a single field so that `addListener` and `removeListener` refer to the same object.
     */
    private val eventListener = NotificationCenter.Listener { notificationId, notification ->
        handleNotification(notificationId, notification)
    }

    /**
     * The getters delegate to companion functions. The user-agent getter passes this helper so
     * that the companion function can reach its activity.
     */
    private val webViewUserAgentGetter = NativeGLJavaInterface.WebViewUserAgentGetter { setWebViewUserAgent(this) }

    private val mobileAdvertisingIdGetter = NativeGLJavaInterface.MobileAdvertisingIdGetter { setMobileAdvertisingIdUi() }

    /**
     * Registers the observer while the helper is constructed. AndroidX `LifecycleRegistry` replays
     * the events the activity has already passed to a new observer, so a late registration still
     * sees ON_CREATE.
     */
    init {
        activity.lifecycle.addObserver(lifecycleObserver)
    }

    /**
     * Hides the system bars during an experience, or in landscape when the hide preference is set,
     * and shows them otherwise. For example, on the home page in portrait the bars are shown. In
     * landscape with the preference on they are hidden whether or not an experience is running.
     */
    private fun adjustWindowInsets() {
        val isPhoneLandscape = activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val shouldHideInLandscape = PreferencesHelper.hideSystemBarsInLandscape() && isPhoneLandscape
        Logger.d(TAG, "adjustWindowInsets: isForeground=$foreground, isInExperience=$inExperience, isLandscape=$isPhoneLandscape, shouldHideInLandscape=$shouldHideInLandscape")
        if (inExperience || shouldHideInLandscape) {
            SystemBars.hide(activity.window)
        } else {
            SystemBars.show(activity.window)
        }
    }

    /**
     * Public entry point for callers outside this class that need the system bar state recomputed,
     * for example after a preference change.
     */
    fun refreshWindowInsets() {
        adjustWindowInsets()
    }

    /**
     * Runs setup that requires the app to be in the foreground and the engine to be initialized.
     */
    fun onForegroundOrEngineInitialized() {
        Logger.d(TAG, "onForegroundOrEngineInitialized: isForeground = $foreground, isEngineInitialized = $engineInitialized")

        // Runs from ON_RESUME and again after the engine initializes. Once `engineInitialized` is
        // true, it repeats on every later resume.
        if (foreground && engineInitialized) {
            // The media picker asks for permission through the system info protocol, passing the
            // permission type's name.
            MediaPickerProtocol.getInstance().setPermissionRequester(activity) {
                Logger.i(TAG, "Requesting permissions for MediaPickerProtocol")
                ServiceLocator.getInstance().systemInfoProtocol().requestPermissions(arrayOf(PermissionType.MEDIA_PICKER.toString()))
            }

            BannerController.getInstance().show(activity)

            // The callbacks are installed on `SystemThemeProtocol` right after it is added as an
            // observer.
            activity.lifecycle.addObserver(SystemThemeProtocol).also {
                SystemThemeProtocol.setThemeCallback { theme ->
                    activity.runOnUiThread {
                        val systemTheme = SystemTheme.fromValue(theme)
                        AppearanceManager.getInstance().setSystemTheme(systemTheme)
                    }
                }

                // `ThemeChangeHandler` takes priority. The dark-mode callback is installed only
                // when that flag is off and dark mode sync is on.
                if (FeatureFlags.get().isThemeChangeHandlerEnabled()) {
                    SystemThemeProtocol.setThemeChangeHandler(ThemeChangeHandler::onSystemThemeChanged)
                } else if (FeatureFlags.get().isDarkModeSyncEnabled()) {
                    SystemThemeProtocol.setDarkModeCallback { isDarkMode ->
                        DarkModeState.setDarkMode(isDarkMode)
                        DarkModeApplier.apply(activity, isDarkMode)
                    }
                }
            }

            if (FeatureFlags.get().isAppRatingPromptEnabled()) {
                activity.lifecycle.addObserver(AppRatingPromptHandler)
            }

            if (FeatureFlags.get().isPinShortcutEnabled()) {
                activity.lifecycle.addObserver(PinShortcutHandler)
            }

            if (FeatureFlags.get().isRecentlyPlayedWidgetEnabled()) {
                activity.lifecycle.addObserver(RecentlyPlayedWidgetHandler)
            }
        }
    }

    /**
     * Registers for notifications when the app is visible and the user is logged in.
     */
    fun onVisibleOrLogin() {
        Logger.d(TAG, "onVisibleOrLogin: isVisible = $visible, isLoggedIn = ${UserSession.getInstance().isLoggedIn()}")

        // Both conditions are needed. `gameActivity_onDidLogInReceived` calls this again so that a
        // login made while the activity is visible adds the listener.
        if (visible && UserSession.getInstance().isLoggedIn()) {
            NotificationCenter.getInstance().addListener(eventListener)
        }
    }

    /**
     * Checks for app upgrades while the app is in the foreground.
     */
    fun onForegroundOrLogin() {
        Logger.d(TAG, "onForegroundOrLogin: isForeground = $foreground, isLoggedIn = ${UserSession.getInstance().isLoggedIn()}")

        // Only `foreground` gates the check. The login state is logged but not tested.
        if (foreground) {
            // `onResult` checks in this order: optional, then required, then new app. A status
            // that is both optional and required therefore shows the optional dialog.
            AppUpgradeChecker.getInstance().checkForUpgrade(object : AppUpgradeChecker.Listener {
                override fun onResult(result: AppUpgradeChecker.Status) {
                    if (result.isOptional()) {
                        upgradeDialog.show(UpgradeDialog.Type.Optional)
                    } else if (result.isRequired()) {
                        upgradeDialog.show(UpgradeDialog.Type.Required)
                    } else if (BuildInfo.isNewAppMigrationEnabled() && result.isNewApp()) {
                        upgradeDialog.show(UpgradeDialog.Type.NewApp)
                        // The new-app case, which also needs the migration build flag, shows its
                        // dialog and logs the user out with a native-logout type.
                        SessionManager.getInstance().logout(activity, SessionManager.LogoutType.LOGOUT_BY_USER_IN_NATIVE)
                    }
                }

                override fun onStatus(status: AppUpgradeChecker.Status) {
                    // In `onStatus`, only a required status shows a dialog, and only when force
                    // upgrade is enabled in preferences.
                    if (PreferencesHelper.isForceUpgradeEnabled()) {
                        if (status.isRequired()) {
                            upgradeDialog.show(UpgradeDialog.Type.Required)
                        }
                    }
                }
            })
        }
    }
    // endregion Lifecycle

    // region Engine Callbacks
    @Keep
    @Throws(CharacterCodingException::class)
    fun gameActivity_onFlagsLoaded(flagsBuffer: ByteBuffer) {
        // `newDecoder()` reports malformed input by default, so invalid UTF-8 in the buffer throws
        // `CharacterCodingException`, which `@Throws` declares for callers. Decoding consumes the
        // buffer's remaining bytes.
        Logger.d(TAG, "gameActivity_onFlagsLoaded: size = ${flagsBuffer.remaining()}")

        val flagsText = StandardCharsets.UTF_8.newDecoder().decode(flagsBuffer).toString()

        val context = activity.applicationContext

        // Flags are loaded and applied before any `FeatureFlags.get()` read below, so those reads
        // see the new values.
        StartupHelper.loadFlags(flagsText, context)
        StartupHelper.applyFlags(context)

        // Stored for `gameActivity_onEngineInitialized`, which runs connectivity setup only if
        // this value is already true.
        connectivityV2Enabled = FeatureFlags.get().isConnectivityV2Enabled()
        if (FeatureFlags.get().isAppBridgeV2Enabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.getSystemService(PowerManager::class.java)?.run {
                // `currentThermalStatus` needs API 29, hence the Q check. The value is logged
                // offset by 1000: a status of 2 is logged as 1002.
                LoggingProtocol.logValue("android_thermal_throttling", currentThermalStatus.toLong() + 1000L)
            }
        }
        NativeAppBridgeInterface.setEnableConnectivityV2ForAndroid(connectivityV2Enabled)
        StartupHelper.onFlagsApplied(context)
        // The rest of startup is posted to the UI thread. It runs after this method returns, in
        // the order written.
        activity.runOnUiThread {
            NativeGLInterface.nativeSetAppPreviousExitReasons(PreviousExitReporter.getExitReasons(context))
            TelemetryInitializer.getInstance().initialize(context)
            val logFmodInit = FeatureFlags.get().isFmodInitLoggingEnabled()
            // FMOD initialization is bracketed by begin and end events only when its logging flag
            // is on. The flag is read once so that both events match.
            if (logFmodInit) {
                LoggingProtocol.logEvent("fmod_init_begin")
            }
            FMOD.init(activity)
            if (logFmodInit) {
                LoggingProtocol.logEvent("fmod_init_end")
            }
            PreferencesHelper.applySettings()
            NativeSettingsInterface.nativeSetPreferencesFile(PreferencesFile.from(activity).path())
            ActivityRegistry.getInstance().onFlagsLoaded(activity)
            StartupState.initialize(context)
            // The monitor is created once. ON_START may have found it still null, so it resumes
            // here if the activity is already visible.
            if (appHangMonitor == null) {
                appHangMonitor = AppHangMonitor().apply {
                    setup()
                    if (visible) {
                        resume()
                    }
                }
            }
            activity.onFlagsInitialized()
            ControllerManager.getInstance().initialize()
            val scheduler = BackgroundTaskScheduler.getInstance()
            // The background scheduler is scheduled only when it reports pending work.
            if (scheduler.isPending()) {
                scheduler.schedule(context)
            }
            ServiceLocator.getInstance().experienceTracker().initialize(activity)
            // The external files path is passed only when the flag is on and storage is mounted.
            // `getExternalFilesDir` can return null, in which case null is passed.
            if (FeatureFlags.get().isExternalStorageDirectoryEnabled() && Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                NativeSettingsInterface.nativeSetExternalDirectory(activity.getExternalFilesDir(null)?.absolutePath)
            }
            if (FeatureFlags.get().isAttributionTrackingEnabled()) {
                AttributionTracker.initialize(context)
            }
            if (FeatureFlags.get().isShellFlagsSyncEnabled()) {
                ShellFlagSync.start(context)
            }
        }
    }

    @Keep
    fun gameActivity_onFlagsFailed() {
        Logger.d(TAG, "gameActivity_onFlagsFailed:")
        // A flag-loading failure goes through the same failure path as a failed upgrade-status
        // result.
        onInitFailure()
    }

    @Keep
    fun gameActivity_onAppReady(data: String) {
        Logger.d(TAG, "gameActivity_onAppReady: data = $data")

        // The splash screen is hidden here and also when a game loads inside an experience,
        // whichever happens first.
        activity.runOnUiThread { activity.hideSplashScreen() }

        // Push registration happens only when the engine sends exactly `Push`.
        if (data == "Push") {
            ServiceLocator.getInstance().systemInfoProtocol().registerForPush(activity.applicationContext)
        }

        if (FeatureFlags.get().isCustomWebViewUserAgentEnabled()) {
            // The user-agent prefetch runs on `ioDispatcher`, which defaults to `Dispatchers.IO`,
            // so it stays off the calling thread.
            CoroutineScope(ioDispatcher).launch {
                WebViewUserAgent.prefetch(activity)
            }
        }
    }

    @Keep
    fun gameActivity_onEngineInitialized() {
        Logger.d(TAG, "gameActivity_onEngineInitialized:")

        // Set before the UI-thread post, so the posted `onForegroundOrEngineInitialized` sees it.
        engineInitialized = true

        // False when flags have not been applied yet, and in that case connectivity V2 is not set
        // up by this call.
        if (connectivityV2Enabled) {
            ConnectivityV2Monitor.setup(activity.applicationContext)
        }

        if (CallingHandler.isCallingEnabled()) {
            CallingHandler.setup(activity.applicationContext)
        }

        activity.runOnUiThread {
            onForegroundOrEngineInitialized()
            if (FeatureFlags.get().isAppBridgeV2Enabled()) {
                // Overlays start only with app bridge V2 and are stopped in ON_DESTROY.
                startOverlays()
            }
        }
    }

    @Keep
    fun gameActivity_onGameLoaded(placeId: Long) {
        Logger.i(TAG, "gameActivity_onGameLoaded: placeId = $placeId")

        // A positive place id means an experience: 0 gives false, as on the home page, and 12345
        // gives true.
        inExperience = placeId > 0
        ExperienceState.setInExperience(inExperience)

        if (FeatureFlags.get().isExperienceStartLoggingEnabled() && inExperience) {
            LoggingProtocol.logEvent("native_experience_start")
        }

        activity.runOnUiThread {
            // Insets are recomputed for the new experience state, and the splash screen is hidden
            // only when entering an experience.
            adjustWindowInsets()
            if (inExperience) {
                activity.hideSplashScreen()
            }
            StartupHelper.flushPendingLaunch()
        }
    }

    @Keep
    fun gameActivity_onGameStreamingStatusChanged(data: String) {
        // A missing `inGameStreaming` key counts as false and disables streaming mode. Malformed
        // JSON, and any exception from enable or disable, is caught by `runCatching` and logged.
        if (FeatureFlags.get().isGameStreamingStatusEnabled()) {
            runCatching {
                val inGameStreaming = JSONObject(data).optBoolean("inGameStreaming", false)
                if (inGameStreaming) {
                    GameStreamingMode.enable(activity)
                } else {
                    GameStreamingMode.disable(activity)
                }
            }.onFailure { e ->
                Logger.e(TAG, "Failed to parse GAME_STREAMING_STATUS_CHANGED: ${e.message}")
            }
        }
    }

    @Keep
    fun gameActivity_onExperienceStart() {
        Logger.d(TAG, "gameActivity_onExperienceStart:")

        // Set unconditionally. The stop callback clears it only when app bridge V2 is on.
        inExperience = true
        ExperienceState.setInExperience(true)

        activity.runOnUiThread {
            adjustWindowInsets()
            UsageMonitor.getInstance().start()
            ServiceLocator.getInstance().experienceTracker().onExperienceStart(activity)
            BannerController.getInstance().hide()
        }
    }

    @Keep
    fun gameActivity_onExperienceStop(timeInMs: Double) {
        Logger.d(TAG, "gameActivity_onExperienceStop:")

        // The flag is read once so that the state change and the UI-thread inset update agree.
        val appBridgeV2Enabled = FeatureFlags.get().isAppBridgeV2Enabled()
        if (appBridgeV2Enabled) {
            inExperience = false
            ExperienceState.setInExperience(false)
        }

        activity.runOnUiThread {
            if (appBridgeV2Enabled) {
                adjustWindowInsets()
            }
            UsageMonitor.getInstance().stop()
            // Converting to `Long` truncates: 1234.9 ms is reported as 1234.
            ServiceLocator.getInstance().experienceTracker().onExperienceStop(activity, timeInMs.toLong())
            // The banner comes back only while the activity is resumed, which matches the banner
            // being hidden on pause.
            if (foreground) {
                BannerController.getInstance().show(activity)
            }
        }
    }

    @Keep
    fun gameActivity_onHomePageLoaded() {
        Logger.d(TAG, "gameActivity_onHomePageLoaded:")

        // All home-page work, including ending the `luaHomeScreen` trace and flushing the cached
        // flag writes and telemetry, runs only with app bridge V2.
        if (FeatureFlags.get().isAppBridgeV2Enabled()) {
            if (FeatureFlags.get().isHomeScreenTracingEnabled()) {
                PerformanceTracer.getInstance().endTrace("luaHomeScreen")
            }

            val context = activity.applicationContext

            FlagCacheUtils.flushPendingVersionBWrite(context)

            FlagCacheUtils.flushPendingVersionBTelemetry()

            if (FeatureFlags.get().isDeferredModuleLoadingEnabled()) {
                DeferredModuleLoader.load()
            }

            if (FeatureFlags.get().isAttributionTrackingEnabled()) {
                activity.runOnUiThread { AttributionTracker.onHomePageLoaded(activity) }
            }
        }
    }

    @Keep
    fun gameActivity_onHomePageInteractive() {
        Logger.d(TAG, "gameActivity_onHomePageInteractive:")

        if (FeatureFlags.get().isAppBridgeV2Enabled()) {
            // `reportFullyDrawn` marks the home page as usable. The attribution tracker is removed
            // as an observer before it is told the page is interactive.
            activity.runOnUiThread {
                activity.reportFullyDrawn()
                if (FeatureFlags.get().isAttributionTrackingEnabled()) {
                    activity.lifecycle.removeObserver(AttributionTracker)
                    AttributionTracker.onHomePageInteractive(activity)
                }
            }

            // The pending launch is flushed here as well as in `gameActivity_onGameLoaded`,
            // whichever comes first.
            StartupHelper.flushPendingLaunch()

            if (FeatureFlags.get().isRetryDialogTelemetryEnabled()) {
                FlagCacheUtils.flushRetryDialogTelemetry()
            }
        }
    }

    @Keep
    fun gameActivity_setBrowserTrackerId(browserTrackerId: Long) {
        Logger.d(TAG, "gameActivity_setBrowserTrackerId:")

        // The tracker id is stored in preferences and passed to attribution only when the flags
        // are on.
        if (FeatureFlags.get().isAppBridgeV2Enabled()) {
            PreferencesHelper.browserTrackerId = browserTrackerId

            if (FeatureFlags.get().isAttributionTrackingEnabled()) {
                AttributionTracker.setBrowserTrackerId(this.activity.applicationContext, browserTrackerId)
            }
        }
    }

    @Keep
    fun gameActivity_onDidLogInReceived(data: String) {
        Logger.d(TAG, "gameActivity_onDidLogInReceived: data = $data")

        activity.runOnUiThread {
            // Login state is recorded on the UI thread before the window and session updates that
            // depend on it.
            StartupState.from(activity).onLogin(data)
            if (FeatureFlags.get().isSecureWindowBeforeLoginEnabled()) {
                SessionManager.getInstance().onLogin()
                // Clears the `FLAG_SECURE` that ON_CREATE set while no session was active.
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
            if (FeatureFlags.get().isAppBridgeV2Enabled()) {
                if (FeatureFlags.get().isScreenTimeEnabled()) {
                    NativeGLInterface.screenTimeStartByGuac()
                }
                OsSearchIndexer.updateIndex(activity)
                OsSearchIndexer.publishActions(activity)
            }
            // These methods run again because a login can satisfy the conditions they check.
            onVisibleOrLogin()
            onForegroundOrLogin()
        }
    }

    @Keep
    fun gameActivity_onDidLogOutReceived() {
        Logger.d(TAG, "gameActivity_onDidLogOutReceived:")

        activity.runOnUiThread {
            // There are two separate checks. If the user is already logged out and cookie sync is
            // on, the logout is recorded and cookies are cleared. If the user is still logged in,
            // a full logout is performed, which stops screen time with app bridge V2.
            if (FeatureFlags.get().isCookieSyncEnabled() && !UserSession.getInstance().isLoggedIn()) {
                SessionManager.getInstance().recordLogout(SessionManager.LogoutType.LOGOUT_BY_USER_IN_LUA)
                CookieStore.getInstance().clear(PreferencesHelper.getWebsiteUrl(), PreferencesHelper.getBaseUrl())
            }
            if (UserSession.getInstance().isLoggedIn()) {
                SessionManager.getInstance().logout(activity, SessionManager.LogoutType.LOGOUT_BY_USER_IN_LUA)
                if (FeatureFlags.get().isAppBridgeV2Enabled() && FeatureFlags.get().isScreenTimeEnabled()) {
                    NativeGLInterface.screenTimeStop()
                }
            }
        }
    }

    @Keep
    fun gameActivity_onDidSignUp(data: String) {
        Logger.d(TAG, "gameActivity_onDidSignUp: data = $data")

        activity.runOnUiThread { StartupState.from(activity).onSignUp(data) }
    }

    @Keep
    fun gameActivity_onDidSwitchAccountReceived() {
        Logger.d(TAG, "gameActivity_onDidSwitchAccountReceived:")

        // The account switch is handed to `SessionManager` on the UI thread.
        activity.runOnUiThread { SessionManager.getInstance().switchAccount(activity) }
    }

    @Keep
    fun gameActivity_setAppUpgradeStatus(
        result: Int,
        upgradeStatusCode: Int,
        apkUrl: String,
        apkCheckSum: String
    ) {
        activity.runOnUiThread {
            // A nonzero result reports a failure event and goes through `onInitFailure`.
            // `return@runOnUiThread` leaves only the posted block.
            if (result != 0) {
                EventReporter.getInstance().reportEvent("Android-AppLogin-BrowserTracker-Failed")
                onInitFailure()
                return@runOnUiThread
            }
            val status = AppUpgradeChecker.Status()
            // Code 1 means optional and 2 means required. Any other value, such as 0 or 3, means
            // none.
            when (upgradeStatusCode) {
                1 -> status.setOptional()
                2 -> status.setRequired()
                else -> status.setNone()
            }
            status.apkUrl = apkUrl
            status.apkCheckSum = apkCheckSum
            EventReporter.getInstance().reportEvent("Android-AppLogin-BrowserTracker-Success")
            // Launch tracking runs before the early return below, so it happens even when no
            // upgrade is needed.
            if (FeatureFlags.get().isAppBridgeV2Enabled()) {
                LaunchTracker.track(activity, "appLaunch")
                if (activity.isProtocolLaunch()) {
                    LaunchTracker.track(activity, "protocolLaunch")
                }
            }
            // Only optional or required statuses reach `AppUpgradeChecker`. A none status ends
            // here.
            if (!status.isOptional() && !status.isRequired()) {
                return@runOnUiThread
            }
            AppUpgradeChecker.getInstance().setStatus(status)
        }
    }

    @Keep
    fun gameActivity_showKeyboard(
        textBox: Long,
        showNativeInput: Boolean,
        byteArrayFromTextBox: ByteArray,
        textBoxInfo: NativeTextBoxInfo
    ) {
        activity.runOnUiThread {
            // The `String` constructor replaces malformed UTF-8 instead of throwing, unlike the
            // strict decoder in `gameActivity_onFlagsLoaded`.
            val text = String(byteArrayFromTextBox, StandardCharsets.UTF_8)
            textBoxHandler?.showKeyboard(textBox, showNativeInput, text, textBoxInfo)
        }
    }

    @Keep
    fun gameActivity_hideKeyboard() {
        activity.runOnUiThread {
            textBoxHandler?.hideKeyboard()
            // The keyboard may have changed the window, so the system bar state is applied again
            // after hiding it.
            adjustWindowInsets()
        }
    }

    @Keep
    fun gameActivity_onLuaTextBoxChanged(value: String) {
        activity.runOnUiThread { textBoxHandler?.onTextChanged(value) }
    }

    @Keep
    fun gameActivity_onLuaTextBoxPropertyChanged() {
        activity.runOnUiThread { textBoxHandler?.onPropertyChanged() }
    }

    @Keep
    fun gameActivity_onScanQrCode() {
        // Uses the view id stored by `attachSurfaceInput`, which is 0 until input is attached.
        activity.runOnUiThread { QrCodeScanner.scan(activity, contentViewId) }
    }

    @Keep
    fun gameActivity_onRestartLuaApp() {
        // `recreate` destroys this activity instance and starts a new one, which runs ON_DESTROY
        // and then a fresh ON_CREATE.
        activity.runOnUiThread { activity.recreate() }
    }

    @Keep
    fun gameActivity_onLuaAppDidReturn() {
        Logger.d(TAG, "gameActivity_onLuaAppDidReturn:")

        this.activity.requestOrientationAsDefault()
    }

    @Keep
    fun gameActivity_onScreenOrientationChanged(orientation: Int, inExperience: Boolean) {
        // The `inExperience` parameter shadows the field, and this check uses the parameter.
        // Outside an experience the default orientation is requested.
        if (!inExperience) {
            Logger.i(TAG, "gameActivity_onScreenOrientationChanged: (In-App) request the default Orientation.")
            activity.requestOrientationAsDefault()
            return
        }
        val nativeOrientation = orientationFromEngine(orientation)
        // Codes that `orientationFromEngine` doesn't map return -1 and leave the orientation
        // unchanged.
        if (nativeOrientation != -1) {
            Logger.i(TAG, "gameActivity_onScreenOrientationChanged: orientation:$orientation => $nativeOrientation")
            activity.runOnUiThread { activity.requestedOrientation = nativeOrientation }
        }
    }

    @Keep
    fun gameActivity_onMotionEventListening(motionType: String) {
        activity.runOnUiThread { touchHandler?.setMotionEventListening(true) }
    }

    @Keep
    fun gameActivity_getShellFlagKeys() : Array<String> {
        // Every feature flag entry is formatted into one string, in the iteration order of
        // `FeatureFlags.entries`.
        return FeatureFlags.get().entries.map { ShellFlagFormatter.format(it.key, it.value) }.toTypedArray()
    }

    @Keep
    fun gameActivity_onScreenshotReady(path: String) {
        CoroutineScope(ioDispatcher).launch {
            Logger.d(TAG, "gameActivity_onScreenshotReady:")
        }
    }

    // endregion Engine Callbacks

    private fun onInitFailure() {
        // Telemetry is initialized here as well, because the flags-loaded path that usually does
        // it may never have run before a failure.
        LoggingProtocol.logEvent("init_failure")
        activity.runOnUiThread {
            TelemetryInitializer.getInstance().initialize(activity.applicationContext)
            activity.onInitFailed()
        }
    }

    fun attachSurfaceInput(contentViewId: Int, surfaceView: SurfaceView, rbxEditText: RbxKeyboard, inputAdapter: TouchHandler.InputAdapter) {
        // Any previous touch handler is stopped before it is replaced. The new handler becomes the
        // surface's touch listener.
        this.contentViewId = contentViewId
        this.touchHandler?.stop()
        this.touchHandler = TouchHandler(activity, surfaceView, inputAdapter).also { surfaceView.setOnTouchListener(it) }
        this.textBoxHandler = KeyboardTextBoxHandler(rbxEditText)
    }

    private fun registerDisplayListener() {
        // If no `DisplayManager` is available, nothing is registered and `displayListener` stays
        // null.
        activity.getSystemService(DisplayManager::class.java)?.let { displayManager ->
            val listener = object : DisplayManager.DisplayListener {
                override fun onDisplayAdded(displayId: Int) {}

                override fun onDisplayRemoved(displayId: Int) {}

                override fun onDisplayChanged(displayId: Int) {
                    // Passes the changed display's current refresh rate to the engine. A display
                    // that can no longer be fetched is skipped.
                    displayManager.getDisplay(displayId)?.let { display ->
                        NativeGLInterface.nativePassCurrentDisplayRefreshRate(
                            DeviceUtils.getCurrentRefreshRate(display)
                        )
                    }
                }
            }
            // A null handler means the callbacks arrive on the calling thread's looper.
            displayManager.registerDisplayListener(listener, null)
            displayListener = listener

            // The engine also gets the default display's current and supported refresh rates once,
            // right after registration.
            displayManager.getDisplay(Display.DEFAULT_DISPLAY)?.let { display ->
                NativeGLInterface.nativePassCurrentDisplayRefreshRate(
                    DeviceUtils.getCurrentRefreshRate(display)
                )
                NativeGLInterface.nativePassSupportedRefreshRates(
                    DeviceUtils.getSupportedRefreshRates(display)
                )
            }
        }
    }

    private fun unregisterDisplayListener() {
        // Removes the stored instance, if any, and always clears the field.
        displayListener?.let { listener ->
            activity.getSystemService(DisplayManager::class.java)?.unregisterDisplayListener(listener)
        }
        displayListener = null
    }

    private fun startOverlays() {
        // Posted UI work can run after destruction, and starting overlays then would outlive the
        // activity's teardown.
        if (activity.isDestroyed) {
            return
        }
        if (hudController == null) {
            hudController = HudController(activity.applicationContext).also { it.start() }
        }
        if (secondaryController == null) {
            secondaryController = SecondaryController(activity.applicationContext).also { it.start() }
        }
    }

    private fun stopOverlays() {
        hudController?.stop()
        hudController = null
        secondaryController?.stop()
        secondaryController = null
    }

    /**
     * Delivered on the main thread, and only while the activity is between ON_START and ON_STOP.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Keep
    fun onCodeParsedFromSMS(event: SmsCodeParsedEvent) {
        Logger.i(TAG, "SMS code received.")
        Logger.i(TAG, "Calling IdentityProtocol to parse OTP.")
        ServiceLocator.getInstance().identityProtocol().parseOtp(event.code)
    }

    companion object {
        private const val TAG = "NativeHelper"

        internal const val REQUEST_CODE_SHARE = 20124

        /**
         * Notification ids that `handleNotification` matches.
         */
        private const val NOTIFICATION_LOGOUT = 2
        private const val NOTIFICATION_START_PLACE_ID = 101

        /**
         * Shared by the companion. `onCookieChanged` touches no instance state, so one listener
         * serves every helper.
         */
        private val cookieChangeListener = CookieSync.Listener { onCookieChanged() }

        /**
         * Maps engine orientation codes 0 to 4 to `ActivityInfo` constants. For example, 2 becomes
         * `SCREEN_ORIENTATION_SENSOR_LANDSCAPE`, and 7 logs a warning and gives -1.
         */
        private fun orientationFromEngine(orientation: Int): Int {
            return when (orientation) {
                0 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                1 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                2 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                3 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                4 -> ActivityInfo.SCREEN_ORIENTATION_USER
                else -> {
                    Logger.w(TAG, "orientationFromEngineToNative: Unsupported orientation = $orientation")
                    -1
                }
            }
        }

        private fun handleLifecycle(activity: Activity, event: Lifecycle.Event) {
            val systemInfoProtocol = ServiceLocator.getInstance().systemInfoProtocol()

            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    systemInfoProtocol.attachActivity(activity)
                    systemInfoProtocol.refreshPermissions()
                    // Permission states are refreshed on each resume and cleared on stop, so they
                    // are set only while the activity is resumed.
                    systemInfoProtocol.setPermissionState("POST_NOTIFICATIONS", MessageGatewayService.areNotificationsEnabled())
                    systemInfoProtocol.setPermissionState("MEDIA_PICKER", MediaPermissionChecker.hasPermission())
                }

                Lifecycle.Event.ON_STOP -> {
                    systemInfoProtocol.clearPermissionState("POST_NOTIFICATIONS")
                    systemInfoProtocol.clearPermissionState("MEDIA_PICKER")
                }

                Lifecycle.Event.ON_START,
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_CREATE,
                Lifecycle.Event.ON_DESTROY,
                Lifecycle.Event.ON_ANY -> throw IllegalStateException("Unhandled lifecycle event: $event")
            }
        }

        private fun setWebViewUserAgent(nativeHelper: NativeHelper) {
            // Sends the custom agent when that flag is on, and otherwise the platform default from
            // `WebSettings`.
            if (FeatureFlags.get().isCustomWebViewUserAgentEnabled()) {
                NativeGLInterface.setWebviewUserAgent(
                    WebViewUserAgent.get(
                        nativeHelper.activity
                    )
                )
            } else {
                NativeGLInterface.setWebviewUserAgent(
                    WebSettings.getDefaultUserAgent(
                        nativeHelper.activity
                    )
                )
            }
        }

        private fun setMobileAdvertisingIdUi() {
            NativeGLInterface.setMobileAdvertisingId(AdvertisingIdProvider.getAdvertisingId())
        }

        private fun handleNotification(notificationId: Int, notification: Bundle?) {
            when (notificationId) {
                NOTIFICATION_LOGOUT -> {
                    val type = SessionManager.getLogoutType(notification)
                    Logger.d(TAG, "handleNotification: Logout event. type = $type")
                    if (FeatureFlags.get().isAppBridgeV2Enabled()) {
                        // Under app bridge V2, only logouts that Lua did not start are passed to
                        // the engine, along with a `NETWORK_ERROR_401` shell event. A Lua logout,
                        // which the engine already knows about, is skipped.
                        if (type != SessionManager.LogoutType.LOGOUT_BY_USER_IN_LUA) {
                            NativeGLInterface.nativeAppBridgeV2UserDidLogout()
                            MemStorage.fire("NativeShellEvent", "NETWORK_ERROR_401")
                        }
                    }
                }
                NOTIFICATION_START_PLACE_ID -> {
                    Logger.e(TAG, "handleNotification: Start PlaceID event...")

                    throw IllegalStateException("Error: Notification 'Start PlaceID' still needs to be handled.")
                }
                else -> {
                    throw IllegalStateException("Unhandled notificationId")
                }
            }
        }

        private fun onCookieChanged() {
            Logger.i(TAG, "(callback) onCookieChanged: Update cookies (from web) => engine.")
            // Web cookies are synced only when cookie sync is enabled. Engine cookies are synced
            // on every change.
            if (FeatureFlags.get().isCookieSyncEnabled()) {
                PreferencesHelper.syncWebCookies()
            }
            PreferencesHelper.syncEngineCookies()
        }
    }
}
