/*
 * Creates one ConnectionPool when the class loads and returns that same pool on every call to get.
 */
package app.network;

import okhttp3.ConnectionPool;

/**
 * The connection pool that the client settings clients share, so the connection that the start's
 * pre-warm opened is the one the settings request reuses.
 */
public final class SharedHttpResources {
    private static final ConnectionPool POOL = new ConnectionPool();

    private SharedHttpResources() {}

    public static ConnectionPool get() {
        return POOL;
    }
}
