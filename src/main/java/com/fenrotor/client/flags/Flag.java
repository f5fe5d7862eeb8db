package com.fenrotor.client.flags;

/**
 * One feature flag from the client settings: its name, its value as the settings gave it, and
 * whether the value came from the persisted cache rather than this session's fetch.
 */
public class Flag {
    private final String name;
    protected volatile String value;
    private final boolean cached;

    public Flag(String name, String value, boolean cached) {
        this.name = name;
        this.value = value;
        this.cached = cached;
    }

    /** "true"/"false" (any case) make a BooleanFlag; anything else a plain Flag. */
    public static Flag of(String name, String value, boolean cached) {
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return new BooleanFlag(name, value, cached);
        }
        return new Flag(name, value, cached);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isCached() {
        return cached;
    }

    public static class BooleanFlag extends Flag {
        public BooleanFlag(String name, String value, boolean cached) {
            super(name, value, cached);
        }

        public boolean valueOf() {
            return Boolean.parseBoolean(value);
        }

        public void setValue(boolean enabled) {
            value = String.valueOf(enabled);
        }
    }
}
