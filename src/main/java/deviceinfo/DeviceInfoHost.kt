/*
 * Lets the device info provider ask the activity for a launcher configuration, which is null when
 * none was handed in.
 */
package deviceinfo

import com.fenrotor.client.LauncherConfig

/**
 * The activity whose device and locale facts go to the engine; a launcher may hand in its own
 * configuration.
 */
interface DeviceInfoHost {
    fun getLauncherConfig(): LauncherConfig?
}
