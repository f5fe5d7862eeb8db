/*
 * Keeps the call map in a MutableStateFlow that is replaced whole on each write; writers
 * synchronize on CallStore, and readers use the current snapshot. put is the one path that stores
 * a call and emits it, while remove and clear emit nothing. observeCall follows the map rather
 * than the change flow, so it sees ringing calls at every stage.
 */
package calling.ui

import android.graphics.Bitmap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformWhile

public enum class CallPhase { RINGING, ONGOING, MISSED, ENDED }

/** How far a ringing call has got towards alerting the user. */
public enum class Stage { WAITING_FOR_TURN, WAITING_FOR_AVATAR, ALERTING }

public enum class AvatarStatus { NOT_STARTED, LOADING, DONE }

public data class ActiveCall(
    val callId: String,
    val caller: String?,
    val userId: Long?,
    val callState: CallPhase = CallPhase.RINGING,
    val stage: Stage = Stage.WAITING_FOR_TURN,
    val avatarStatus: AvatarStatus = AvatarStatus.NOT_STARTED,
    val avatar: Bitmap? = null,
    val isIncoming: Boolean = true,
) {
    /**
     * Derived from the id, so every copy of a call shares one notification id.
     */
    val notificationId: Int get() = callId.hashCode()
    val isTerminal: Boolean get() = callState == CallPhase.MISSED || callState == CallPhase.ENDED

    public fun isAt(stage: Stage): Boolean = this.stage == stage
}

/**
 * The calls of this process by call id. [flow] emits each changed call, except a ringing call
 * that has not reached [Stage.ALERTING] yet, so nothing rings before its avatar load is done.
 */
public object CallStore {
    private val calls = MutableStateFlow<Map<String, ActiveCall>>(emptyMap())
    /**
     * An unbounded extra buffer means tryEmit never fails; with no subscriber, the emitted value
     * is simply dropped.
     */
    private val changes = MutableSharedFlow<ActiveCall>(extraBufferCapacity = Int.MAX_VALUE)

    public fun create(callId: String, callerName: String?, userId: Long?): ActiveCall =
        ActiveCall(callId, callerName, userId)

    /** Adds [entry] and returns it, or returns null when its call id is already in the store. */
    @Synchronized
    public fun add(entry: ActiveCall): ActiveCall? {
        if (entry.callId in calls.value) return null
        return entry.also(::put)
    }

    public fun discard(entry: ActiveCall) {
        remove(entry.callId)
    }

    /** Replaces the call with [transform]'s result when [predicate] holds; null when it did not. */
    @Synchronized
    public fun updateIf(
        callId: String,
        predicate: (ActiveCall) -> Boolean = { true },
        transform: (ActiveCall) -> ActiveCall,
    ): ActiveCall? {
        // A missing call and a failed predicate both return null without running transform.
        val call = calls.value[callId]?.takeIf(predicate) ?: return null
        // The result is stored under its own callId, so a transform that changes the id adds a
        // second entry.
        return transform(call).also(::put)
    }

    public fun update(callId: String, transform: (ActiveCall) -> ActiveCall): ActiveCall? =
        updateIf(callId, transform = transform)

    public fun callOrThrow(callId: String): ActiveCall =
        calls.value[callId] ?: throw IllegalStateException("no call $callId in the store")

    public fun flow(): Flow<ActiveCall> = changes.asSharedFlow()

    /** The call while it rings; completes once it is answered, ends or leaves the store. */
    public fun observeCall(callId: String): Flow<ActiveCall> = calls
        .map { it[callId] }
        .distinctUntilChanged()
        .transformWhile { call ->
            val ringing = call?.callState == CallPhase.RINGING
            if (ringing) emit(call!!)
            // Returning false ends the flow, so the first missing or non-ringing value closes it
            // without being emitted.
            ringing
        }

    @Synchronized
    public fun remove(callId: String) {
        calls.value -= callId
    }

    @Synchronized
    public fun clear() {
        calls.value = emptyMap()
    }

    private fun put(call: ActiveCall) {
        calls.value += call.callId to call
        // Example: a RINGING call moved to WAITING_FOR_AVATAR is stored but not emitted; moved on
        // to ALERTING, or to ONGOING, it is emitted.
        if (call.callState != CallPhase.RINGING || call.isAt(Stage.ALERTING)) changes.tryEmit(call)
    }
}
