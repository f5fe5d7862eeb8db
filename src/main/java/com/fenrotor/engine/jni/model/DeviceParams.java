/*
 * Mutable holder filled in place by DeviceUtils; any field a call leaves unset stays 0 or false.
 */
package com.fenrotor.engine.jni.model;

/**
 * Device memory figures handed to the engine.
 */
public class DeviceParams {
    public long lowMemoryKillerBackgroundAppThreshold;
    public long lowMemoryKillerForegroundAppThreshold;
    public int memoryClass;
    public int largeMemoryClass;
    public boolean isLowRamDevice;
}
