/*
 * Opens the conversation dialog fragment in a bare activity. It checks the page the dialog shows
 * and that navigation events posted on the default EventBus close it.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import navigation.ConversationNavigateEvent;
import navigation.FeatureNavigateEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversationDialogFragmentTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /**
     * Shows the fragment and idles the main looper, so the fragment transaction commits and the
     * dialog is up before a test goes on.
     */
    private ConversationDialogFragment show() {
        ConversationDialogFragment fragment = new ConversationDialogFragment();
        fragment.show(activity.getSupportFragmentManager(), "conversation");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.isDialogShowing());
        return fragment;
    }

    @Test
    public void showsTheNotificationStreamPageAndClosesOnConversationNavigation() {
        ConversationDialogFragment fragment = show();
        ViewGroup container = fragment.requireView().findViewById(IdIds.fragmentContainer);
        // The page's WebView is expected as the container's first child. Robolectric's shadow
        // records the last URL it was asked to load.
        WebView web = (WebView) container.getChildAt(0);
        assertEquals(PreferencesHelper.getBaseUrl() + "/notifications", shadowOf(web).getLastLoadedUrl());
        // A dim amount of 0 means the window behind the dialog is not darkened.
        assertEquals(0f, fragment.getDialog().getWindow().getAttributes().dimAmount, 0f);

        EventBus.getDefault().post(new ConversationNavigateEvent());
        // Both the EventBus delivery and the dismissal need the main looper to run before the
        // dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.isDialogShowing());
    }

    @Test
    public void featureNavigationClosesIt() {
        ConversationDialogFragment fragment = show();
        EventBus.getDefault().post(new FeatureNavigateEvent());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.isDialogShowing());
    }
}
