package push

import android.os.Bundle

/**
 * The notifications the app has shown and the user has not opened, by notification type; each is
 * its notification's extras, with its category under EXTRA_CATEGORY.
 */
class NotificationStore private constructor() {
    private val byType = HashMap<String, MutableList<Bundle>>()

    /** The stored notifications of a type, as a live list. */
    @Synchronized
    fun getNotifications(type: String): MutableList<Bundle> = byType.getOrPut(type) { ArrayList() }

    @Synchronized
    fun clearCategory(category: String) {
        byType.values.forEach { list -> list.removeAll { it.getString(EXTRA_CATEGORY) == category } }
    }

    companion object {
        const val EXTRA_CATEGORY = "EXTRA_CATEGORY"
        private val instance = NotificationStore()

        @JvmStatic
        fun getInstance() = instance
    }
}
