package com.fenrotor.protocols.calling

import android.content.Context
import android.graphics.Bitmap
import android.telecom.DisconnectCause
import androidx.annotation.Keep
import avatar.AvatarLoader
import calling.ui.AvatarStatus
import calling.ui.CallNotifications
import calling.ui.CallPhase
import calling.ui.CallStore
import calling.ui.Stage
import com.fenrotor.client.startup.StartupHelper
import com.fenrotor.protocols.callingplatforminterface.generated.CallingState
import com.fenrotor.protocols.callingplatforminterface.generated.CallingStatus
import com.fenrotor.protocols.callingplatforminterface.generated.ICallingCoreListener
import com.fenrotor.protocols.callingplatforminterface.generated.IPlatformCalling
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import logging.Logger

/**
 * Bridges incoming call pushes and the engine's calling interface to the
 * platform call UI.
 */
@Keep
object CallingHandler : IPlatformCalling() {
  private const val TAG = "CallingHandler"

  // Longest wait for a caller's avatar before giving up on it.
  internal const val AVATAR_TIMEOUT_MS = 2000L

  private val mainScope: CoroutineScope by lazy {
    // SupervisorJob keeps one failed child from cancelling the scope for later launches.
    CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  }
  private val ioScope: CoroutineScope by lazy {
    CoroutineScope(SupervisorJob() + Dispatchers.IO)
  }
  private var surfaces: Job? = null

  @Volatile
  private var appContext: Context? = null

  @Volatile
  private var coreListener: ICallingCoreListener? = null

  // Seams for unit tests.
  internal var coreListenerFactory: (IPlatformCalling) -> ICallingCoreListener = { handler ->
    ICallingCoreListener.setPlatformImpl(handler)
  }
  internal var fetchAvatar: (context: Context, userId: Long, onResult: (Bitmap?) -> Unit) -> Unit =
    { context, userId, onResult ->
      ioScope.launch {
        // onResult runs on an IO thread, and gets null on timeout or failure.
        onResult(
          loadAvatarWithTimeout(ioScope) { AvatarLoader.load(context, userId) },
        )
      }
    }

  // True once the engine flags have been loaded; call pushes are dropped
  // until then.
  internal var engineFlagsLoaded: () -> Boolean = { StartupHelper.engineFlagsLoaded() }

  @Volatile
  var debugForceCallingEnabled = true

  /**
   * Returns whether calling is available; it is always off here.
   */
  @Keep
  @JvmStatic
  fun isCallingEnabled(): Boolean {
    return false
  }

  /**
   * Entry point for an incoming call push.
   *
   * Drops the push when calling is disabled, when it carries no callId or
   * when the engine flags have not loaded yet. Otherwise the call is
   * forwarded to the engine and the platform UI follows call updates from
   * there.
   */
  @JvmStatic
  fun onIncomingCallPush(context: Context, callData: String?, callerName: String?) {
    if (!isCallingEnabled()) {
      Logger.info(TAG, "calling is off; dropping call push")
      return
    }
    val call = callData?.let { IncomingCallData.from(it.trim(), callerName) }
    if (call == null) {
      Logger.error(TAG, "call push has no callId; dropping")
      return
    }
    if (!engineFlagsLoaded()) {
      Logger.warn(TAG, "engine flags not loaded; dropping call push")
      return
    }
    forwardIncomingCallToEngine(context, call)
  }

  // Registers the notification channels, a store observer that mirrors each
  // call state change onto its notification, and the platform impl once.
  @JvmStatic
  @Synchronized
  fun setup(context: Context) {
    if (!isCallingEnabled()) return
    appContext = context.applicationContext
    CallNotifications.createChannels(context)
    followCalls(context.applicationContext)
    if (coreListener == null) {
      coreListener = coreListenerFactory(this)
    }
  }

  /**
   * Same as [setup] but runs on the IO dispatcher.
   */
  @JvmStatic
  fun setupAsync(context: Context) {
    // The application context is taken before launching so the coroutine holds no Activity.
    val appContext = context.applicationContext
    ioScope.launch { setup(appContext) }
  }

  internal fun answerCall(callId: String) {
    val listener = coreListener ?: return
    listener.answerIncomingCall(callId)
    // The store goes ongoing as soon as the user answers, without waiting for CONNECTED. A later
    // CONNECTED leaves it unchanged.
    startOngoingCall(callId)
  }

  internal fun declineCall(callId: String) {
    // The store is left as is here.
    coreListener?.endCall(callId, END_REASON_USER)
  }

  /**
   * Forward an incoming call into the engine.
   *
   * Installs the platform impl if needed, then adds the call to the store
   * and forwards it to the engine; if the engine throws, the store entry
   * is discarded.
   */
  internal fun forwardIncomingCallToEngine(context: Context, call: IncomingCallData) {
    // setup is synchronized and creates the listener only once, so concurrent pushes share one
    // listener.
    setup(context)
    val listener = coreListener ?: return

    val entry =
      CallStore.add(CallStore.create(call.callId, call.callerName, call.userId))
        ?: run {
          // The call is already in the store: don't forward it again.
          Logger.info(
            TAG,
            "duplicate push for live call ${call.callId}; dropping",
          )
          return
        }

    try {
      listener.receiveIncomingCall(call.payload)
    } catch (e: RuntimeException) {
      // Roll back the store add so the ring UI doesn't linger on a call
      // the engine never took.
      Logger.error(TAG, "engine didn't take call ${call.callId}: ${e.message}")
      CallStore.discard(entry)
      return
    }
  }

  private fun startOngoingCall(callId: String) {
    // This only moves RINGING to ONGOING, so CONNECTING and CONNECTED can arrive in any order or
    // repeat, and an ended call is never brought back.
    CallStore.updateIf(callId, { it.callState == CallPhase.RINGING }) {
      it.copy(callState = CallPhase.ONGOING)
    }
  }

  override fun onCallingStateChange(state: CallingState) {
    onMainThread {
      // State changes that arrive before setup has stored a context are dropped.
      val context = appContext ?: return@onMainThread
      val callId = state.callId
      when (state.status) {
        CallingStatus.RINGING -> ring(
          context,
          CallStore.callOrThrow(callId!!).callId,
        )
        CallingStatus.CONNECTING,
        CallingStatus.CONNECTED,
        -> startOngoingCall(
          CallStore.callOrThrow(callId!!).callId,
        )
        CallingStatus.MISSED -> endCall(callId!!, DisconnectCause.MISSED)
        CallingStatus.DECLINED -> endCall(callId!!, DisconnectCause.REJECTED)
        CallingStatus.CANCELED -> endCall(callId!!, DisconnectCause.CANCELED)
        CallingStatus.ENDED,
        CallingStatus.SUPPRESSED,
        CallingStatus.FAILED,
        -> endCall(callId!!, DisconnectCause.REMOTE)
        CallingStatus.ANSWERED_ELSEWHERE,
        CallingStatus.DIALING_ELSEWHERE,
        -> endCall(callId!!, DisconnectCause.ANSWERED_ELSEWHERE)
        CallingStatus.DECLINED_ELSEWHERE -> endCall(callId!!, DisconnectCause.REJECTED)
        CallingStatus.MISSED_ELSEWHERE,
        CallingStatus.CANCELED_ELSEWHERE,
        -> endCall(callId!!, DisconnectCause.CANCELED)
        else -> Unit
      }
    }
  }

  override fun onCallingRemoved(callId: String) {
    // Engine-initiated drop.
    onMainThread { endCall(callId, DisconnectCause.LOCAL) }
  }

  internal fun onAvatarLoaded(callId: String, avatar: Bitmap?) {
    CallStore.updateIf(callId) {
      it.copy(avatar = avatar, avatarStatus = AvatarStatus.DONE)
    } ?: return
    // A call that ended or was removed before its avatar arrived makes updateIf return null, and
    // nothing is alerted.
    alertIfReady(callId)
  }

  // Moves a call waiting for its turn on to waiting for its avatar, starts
  // the avatar load and alerts the call if the avatar is already there.
  private fun ring(context: Context, callId: String) {
    // Only a call still at WAITING_FOR_TURN moves on, so a repeated RINGING status leaves an
    // already-ringing call alone.
    CallStore.updateIf(callId, { it.isAt(Stage.WAITING_FOR_TURN) }) {
      it.copy(stage = Stage.WAITING_FOR_AVATAR)
    } ?: return
    loadAvatar(context, callId)
    // Needed for calls whose status was set to DONE just above. When a fetch is still running, the
    // alert happens later in onAvatarLoaded.
    alertIfReady(callId)
  }

  // Claims the avatar load once: a call without a user id is done right
  // away, otherwise the avatar is fetched and lands in [onAvatarLoaded].
  private fun loadAvatar(context: Context, callId: String) {
    // Only the first caller gets past NOT_STARTED, so a repeated RINGING never starts a second
    // fetch. A call with no user id goes straight to DONE and alerts without an avatar.
    val claimed = CallStore.updateIf(callId, { it.avatarStatus == AvatarStatus.NOT_STARTED }) {
      it.copy(avatarStatus = if (it.userId != null) AvatarStatus.LOADING else AvatarStatus.DONE)
    } ?: return
    val userId = claimed.userId ?: return
    fetchAvatar(context, userId) { avatar ->
      onMainThread { onAvatarLoaded(callId, avatar) }
    }
  }

  // Alerts a call once it waits for its avatar and the avatar load is done.
  private fun alertIfReady(callId: String) {
    CallStore.updateIf(
      callId,
      { it.isAt(Stage.WAITING_FOR_AVATAR) && it.avatarStatus == AvatarStatus.DONE },
    ) {
      it.copy(stage = Stage.ALERTING)
    }
  }

  // Marks the call ended, or missed when [cause] is a missed call that
  // never went ongoing.
  private fun endCall(callId: String, cause: Int) {
    CallStore.update(callId) {
      it.copy(
        callState = if (cause == DisconnectCause.MISSED && it.callState != CallPhase.ONGOING) {
          CallPhase.MISSED
        } else {
          CallPhase.ENDED
        },
      )
    }
  }

  // Runs [block] on the main dispatcher.
  private fun onMainThread(block: () -> Unit) {
    // Main.immediate runs the block at once when already on the main thread and dispatches to it
    // otherwise.
    mainScope.launch { block() }
  }

  // Collects the [CallStore] flow once per process: each emitted call
  // updates its notification, and a terminal call is removed from the
  // store.
  //
  // Idempotent: a second setup() call sees the job already active and
  // does nothing.
  private fun followCalls(context: Context) {
    if (surfaces?.isActive == true) return
    surfaces = mainScope.launch {
      CallStore.flow().collect { call ->
        CallNotifications.onCallUpdated(context, call)
        // Removing a terminal call after its notification update lets a later push with the same
        // callId be added again.
        if (call.isTerminal) CallStore.remove(call.callId)
      }
    }
  }

  // Test-only: clears the handler's state, cancels the jobs of the main
  // scope and empties the call store and the posted notifications.
  internal fun resetForTest() {
    appContext = null
    coreListener = null
    // cancelChildren leaves the scope usable after a reset, unlike cancel.
    mainScope.coroutineContext.cancelChildren()
    // Clearing the job lets the next setup start the collector again.
    surfaces = null
    CallStore.clear()
    CallNotifications.clearPosted()
    debugForceCallingEnabled = true
  }

  private const val END_REASON_USER = "NativeEndAction"

  // Waits for [load] for at most [AVATAR_TIMEOUT_MS] and returns the avatar
  // it produced, or null if it failed or took longer.
  internal suspend fun loadAvatarWithTimeout(
    scope: CoroutineScope,
    load: suspend () -> Bitmap?,
  ): Bitmap? {
    // Runs in the given scope; on timeout it is left to finish there.
    val loading = scope.async {
      // A loader that throws yields null, the same as a timeout, so the caller never sees an
      // exception.
      runCatching { load() }.getOrNull()
    }
    // The timeout gives up only on the wait. The async job belongs to the scope that was passed in
    // and keeps running, so a late avatar is thrown away, not cancelled.
    return withTimeoutOrNull(AVATAR_TIMEOUT_MS) { loading.await() }
  }
}
