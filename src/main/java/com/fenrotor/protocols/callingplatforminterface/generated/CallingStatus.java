/*
 * Fixed set of statuses a CallingState can carry; ordinal order follows declaration order, from
 * RINGING to CANCELED_ELSEWHERE.
 */
package com.fenrotor.protocols.callingplatforminterface.generated;

public enum CallingStatus {
    RINGING,
    CONNECTING,
    CONNECTED,
    MISSED,
    DECLINED,
    CANCELED,
    ENDED,
    SUPPRESSED,
    FAILED,
    ANSWERED_ELSEWHERE,
    DIALING_ELSEWHERE,
    DECLINED_ELSEWHERE,
    MISSED_ELSEWHERE,
    CANCELED_ELSEWHERE,
}
