/*
 * Plain mutable holder; until the engine sets them, multiLine is false and maxLength 0, meaning no
 * limit.
 */
package com.fenrotor.engine.jni.model;

/**
 * The properties of the engine's text box that the keyboard edits; the engine fills the fields and
 * keeps the object, and tells the app when they change.
 */
public class NativeTextBoxInfo {
    public boolean multiLine;
    /** The most characters the text box takes; 0 for no limit. */
    public int maxLength;
}
