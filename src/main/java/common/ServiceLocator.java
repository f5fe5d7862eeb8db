/*
 * Process-wide holder of the app's long-lived services. The single instance is built when the
 * class loads, with one IdentityProtocol, SystemInfoProtocol and ExperienceTracker, so every
 * caller of the accessors shares the same objects. attach stores the application context rather
 * than the context passed in, so holding it does not keep an activity alive.
 */
package common;

import android.content.Context;

import audio.RtcAudioManager;

import com.fenrotor.protocols.identity.IdentityProtocol;
import com.fenrotor.protocols.systeminfo.SystemInfoProtocol;

/**
 * Creates and holds the app's services; attach gives it the application context they run in.
 */
public final class ServiceLocator {
    private static final ServiceLocator INSTANCE = new ServiceLocator();

    /**
     * Volatile, so a context attached on one thread is seen on others.
     */
    private volatile Context appContext;

    private final IdentityProtocol identityProtocol = new IdentityProtocol();
    private final SystemInfoProtocol systemInfoProtocol = new SystemInfoProtocol();
    private final ExperienceTracker experienceTracker = new ExperienceTracker();

    private ServiceLocator() {}

    public static ServiceLocator getInstance() {
        return INSTANCE;
    }

    public void attach(Context context) {
        appContext = context.getApplicationContext();
    }

    /** A new RTC audio manager for one activity; the caller disposes it. */
    public RtcAudioManager createRtcAudioManager(Context context) {
        return new RtcAudioManager(context);
    }

    public IdentityProtocol identityProtocol() {
        return identityProtocol;
    }

    public SystemInfoProtocol systemInfoProtocol() {
        return systemInfoProtocol;
    }

    public ExperienceTracker experienceTracker() {
        return experienceTracker;
    }
}
