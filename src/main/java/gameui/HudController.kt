package gameui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/**
 * Feeds the engine's heads-up display with the battery level and charging state while started.
 */
class HudController(private val context: Context) {
    private var receiver: BroadcastReceiver? = null

    fun start() {
        if (receiver != null) {
            return
        }
        val batteryReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = report(intent)
        }
        receiver = batteryReceiver
        // The battery broadcast is sticky: registering hands back the current state at once.
        context.registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let(::report)
    }

    fun stop() {
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
    }

    private fun report(intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
        val percent = if (level < 0 || scale <= 0) -1 else level * 100 / scale
        nativeSetBatteryState(
            percent,
            status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL,
        )
    }

    private companion object {
        @JvmStatic
        external fun nativeSetBatteryState(percent: Int, charging: Boolean)
    }
}
