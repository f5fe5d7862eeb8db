package notifications;

import androidx.core.app.NotificationManagerCompat;

import com.fenrotor.client.MainApplication;

/** The app's side of the system notification service. */
public final class MessageGatewayService {
    private MessageGatewayService() {}

    /** Whether the user lets the app post notifications. */
    public static boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(MainApplication.getAppContext()).areNotificationsEnabled();
    }
}
