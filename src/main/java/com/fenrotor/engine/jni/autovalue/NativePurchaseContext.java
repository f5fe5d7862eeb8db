package com.fenrotor.engine.jni.autovalue;

/**
 * The engine's context of a purchase prompt, handed through the app to the purchase flow as the
 * engine built it.
 */
public class NativePurchaseContext {
}
