/*
 * Abstract callbacks the platform extends; onCallingRemoved gets only the id, while state changes
 * carry a full CallingState.
 */
package com.fenrotor.protocols.callingplatforminterface.generated;

/** The platform side of the engine's calling interface: the engine reports call changes here. */
public abstract class IPlatformCalling {
    public abstract void onCallingStateChange(CallingState state);

    public abstract void onCallingRemoved(String callId);
}
