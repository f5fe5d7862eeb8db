/*
 * Immutable pair of a call id and its status; the constructor accepts nulls for either, and the
 * getters return them as given.
 */
package com.fenrotor.protocols.callingplatforminterface.generated;

/** A call's status as the engine reports it. */
public final class CallingState {
    private final String callId;
    private final CallingStatus status;

    public CallingState(String callId, CallingStatus status) {
        this.callId = callId;
        this.status = status;
    }

    public String getCallId() {
        return callId;
    }

    public CallingStatus getStatus() {
        return status;
    }
}
