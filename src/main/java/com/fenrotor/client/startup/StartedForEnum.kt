package com.fenrotor.client.startup

/**
 * Why MainGameActivity was started; carried in its start intent (MainGameActivity.createStartIntent).
 */
enum class StartedForEnum {
    /** Started by the system, e.g. from the launcher, or by an intent without a reason. */
    SYSTEM,

    /** Started to open a link of the app's protocol. */
    PROTOCOL_LAUNCH,

    /** Started from a push notification. */
    LOADED_FROM_PUSH_NOTIFICATION,
}
