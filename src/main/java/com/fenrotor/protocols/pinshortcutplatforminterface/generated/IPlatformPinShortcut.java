/*
 * Abstract callbacks the platform extends; the V2 pair adds a universeId and has its own
 * availability query.
 */
package com.fenrotor.protocols.pinshortcutplatforminterface.generated;

/**
 * The platform side of the pin-shortcut protocol: the engine calls it when a game asks whether
 * experiences can be pinned to the home screen, and to pin one.
 */
public abstract class IPlatformPinShortcut {
    public abstract boolean isAvailable();

    public abstract boolean isPinExperienceV2Available();

    /**
     * Returns nothing, so a pin's outcome is not reported back through this call.
     */
    public abstract void pinExperience(long placeId, String thumbnailUrl, String experienceName);

    public abstract void pinExperienceV2(long placeId, long universeId, String thumbnailUrl, String experienceName);
}
