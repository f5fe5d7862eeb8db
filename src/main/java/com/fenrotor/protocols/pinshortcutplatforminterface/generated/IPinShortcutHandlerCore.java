package com.fenrotor.protocols.pinshortcutplatforminterface.generated;

/**
 * The engine side of the pin-shortcut protocol. The engine library must be loaded
 * (com.fenrotor.gloop.Loader).
 */
public abstract class IPinShortcutHandlerCore {
    /** Hands the engine the platform implementation it calls from then on. */
    public static native void setPlatformImpl(IPlatformPinShortcut impl);
}
