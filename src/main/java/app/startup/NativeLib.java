/*
 * Two constants without fields or methods; their declaration order fixes their ordinal values.
 */
package app.startup;

/**
 * The native libraries the app loads at start (StartupHelper.preloadNativeLibs): the engine, and
 * the zstd library that client settings are decompressed with.
 */
public enum NativeLib {
    ENGINE,
    ZSTD
}
