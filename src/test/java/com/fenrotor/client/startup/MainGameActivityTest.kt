/*
 * Tests what MainGameActivity does when the launcher, the system or the engine asks. Most tests
 * set flags or preferences, then launch, then act through the activity or controller. They assert
 * on engine log lines, drained events, dialogs, toasts and started intents. push() builds a
 * push-notification start intent for a notification type.
 */
package com.fenrotor.client.startup

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.device.IdIds
import com.fenrotor.client.R
import com.fenrotor.client.purchase.IAPPurchaseManager
import com.fenrotor.engine.jni.autovalue.NativePurchaseContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import push.NotificationStore
import push.PushNotificationManager

/** The game activity's own jobs, as the launcher, the system and the engine ask for them. */
class MainGameActivityTest : GameActivityFixture() {

    private fun push(type: String) = MainGameActivity.createStartIntent(context, StartedForEnum.LOADED_FROM_PUSH_NOTIFICATION)
        .putExtra("EXTRA_NOTIFICATION_TYPE", type).putExtra("extra-notification-tag", "tag")

    @Test
    fun pushLaunchClearsItsTypeDispatchesItAndReportsTheClickAndAction() {
        flags("GameActivityFeaturesEnabled")
        NotificationStore.getInstance().getNotifications("FriendRequest").add(Bundle())
        // Only create() runs, so the dispatch happens during onCreate. It empties that type's
        // store, leaves no pending notification and reports both events.
        controller = Robolectric.buildActivity(MainGameActivity::class.java, push("FriendRequest")).create()
        assertTrue(NotificationStore.getInstance().getNotifications("FriendRequest").isEmpty())
        assertNull(PushNotificationManager.getInstance().getPendingNotification())
        assertTrue(events().containsAll(listOf("pushNotification/clicked", "pushNotification/actionTaken")))
    }

    @Test
    fun newChatIntentClearsOnlyItsCategoryAndBecomesTheIntent() {
        // With UpdateIntentOnNewIntent on, newIntent must replace activity.intent, which
        // assertSame checks.
        flags("GameActivityFeaturesEnabled", "UpdateIntentOnNewIntent")
        launch()
        val chats = NotificationStore.getInstance().getNotifications("ChatNewMessage")
        listOf("c1", "c2").forEach { chats.add(Bundle().apply { putString(NotificationStore.EXTRA_CATEGORY, it) }) }
        val intent = push("ChatNewMessage").putExtra(NotificationStore.EXTRA_CATEGORY, "c1")
        controller.newIntent(intent)
        // The intent names category c1, so only c1 is removed and c2 stays.
        assertEquals(listOf("c2"), chats.map { it.getString(NotificationStore.EXTRA_CATEGORY) })
        assertSame(intent, activity.intent)
        assertTrue(events().containsAll(listOf("pushNotification/clicked", "pushNotification/actionTaken")))
        // NotificationStore is process-wide and reset() doesn't clear it, so the test empties it
        // itself.
        chats.clear()
    }

    @Test
    fun backPressIsLeftToTheEngine() {
        // The back press goes to the engine, and the activity must not finish on its own.
        launch().onBackPressedDispatcher.onBackPressed()
        assertTrue("nativeHandleBackPressed()" in engine())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun purchasePromptsAnswerUnpaidAndDropContextAndSessionWithoutTheFlag() {
        val a = launch()
        fun prompts() {
            a.promptNativePurchaseWithContext(1, "p", NativePurchaseContext())
            a.promptNativePurchaseWithPaymentSessionId(1, "p", "s")
        }
        // Without the flag, the context and session prompts are logged as plain promptPurchase.
        // With it, they keep their own names. That gives the first two entries and the next two of
        // the expected six.
        prompts()
        flags("GameActivityFeaturesEnabled")
        prompts()
        a.promptNativePurchaseWithPayload(1, "p", null)
        a.promptNativePurchase(1, "p")
        val answers = logs(IAPPurchaseManager.TAG)
        assertEquals(
            listOf("promptPurchase", "promptPurchase", "promptPurchaseWithContext", "promptPurchaseWithPaymentSessionId",
                "promptPurchaseWithPayload", "promptPurchase"),
            answers.map { it.substringBefore(':') },
        )
        assertTrue(answers.all { it.endsWith("-> unpaid") })
    }

    @Test
    fun leaveAppPromptFinishesOnConfirmAndStaysOnCancel() {
        val a = launch()
        // Cancel first, then confirm. The check at the top of each round proves cancel alone
        // didn't finish.
        for (button in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            assertFalse(a.isFinishing)
            a.showLeaveAppPrompt()
            idle()
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            idle()
        }
        assertTrue(a.isFinishing)
    }

    @Test
    fun openWebActivityOpensThePageInANewTask() {
        launch().openWebActivity("https://example.test/help", "Help")
        idle()
        // nextStartedActivity is the intent the activity tried to start.
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://example.test/help", page.dataString)
        assertEquals("Help", page.getStringExtra(Intent.EXTRA_TITLE))
        assertTrue(page.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun errorDialogShowsTheTextOrTheStringOfTheId() {
        val a = launch()
        a.showError("Something broke")
        assertEquals("Something broke", dialogText())
        // The id form resolves the string resource, so both texts are compared.
        a.showErrorById(R.string.load_failed)
        assertEquals(a.getString(R.string.load_failed), dialogText())
    }

    @Test
    fun initFailureAsksToRetryOnlyWhenResumedAndRetryRestartsTheInit() {
        val a = launch()
        val bar = view(IdIds.loading_progress_view)
        // While paused, onInitFailed shows no dialog. After resume it hides the progress bar and
        // asks to retry, and confirming restores the bar and calls nativeRetryInit.
        controller.pause()
        a.onInitFailed()
        assertNull(ShadowDialog.getLatestDialog())
        controller.resume()
        a.onInitFailed()
        assertEquals(View.GONE, bar.visibility)
        assertEquals(a.getString(R.string.load_failed), dialogText())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(View.VISIBLE, bar.visibility)
        assertTrue("nativeRetryInit()" in engine())
    }

    @Test
    fun initFailureInFullVrToastsAndFinishes() {
        // With full VR on, the failure shows a toast and finishes instead of asking to retry.
        settings("full_vr_experience" to true)
        val a = launch()
        a.onInitFailed()
        assertEquals(a.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
    }

    @Test
    fun defaultOrientationIsLandscapePortraitOrAnyAndVrOrLockLeaveIt() {
        launch()
        // No settings gives SENSOR_LANDSCAPE. Portrait gives SENSOR_PORTRAIT and any gives
        // FULL_USER, while full VR or the lock leaves the preset BEHIND.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, defaultOrientation())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, defaultOrientation("portrait_mode"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, defaultOrientation("any_orientation"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_BEHIND, defaultOrientation("full_vr_experience"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_BEHIND, defaultOrientation("orientation_locked"))
    }

    @Test
    fun configurationChangeReachesTheWindowInsetsAndTheSystemTheme() {
        // After the engine-initialized callback the bars are shown. "+land-night" adds the
        // landscape and night qualifiers, and the configuration change should hide the bars and
        // tell the engine the theme is dark.
        launch().nativeHelper.gameActivity_onEngineInitialized()
        idle()
        assertTrue(barsShown())
        RuntimeEnvironment.setQualifiers("+land-night")
        controller.configurationChange()
        idle()
        assertFalse(barsShown())
        assertTrue("nativeSetSystemTheme(dark)" in engine())
    }

    @Test
    fun shareResultGoesToTheEngineAndToTheShareSheet() {
        flags("GameActivityFeaturesEnabled", "ActivityResultRelayEnabled")
        val a = launch()
        val share = Intent(Intent.ACTION_SEND)
        // Starting for REQUEST_CODE_SHARE lets receiveResult deliver a result for that request.
        // The chosen component is expected to reach the engine as success and to be reported as
        // share/targetChosen.
        a.startActivityForResult(share, NativeHelper.REQUEST_CODE_SHARE)
        val chosen = Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("pkg", "pkg.Share"))
        shadowOf(a).receiveResult(share, Activity.RESULT_OK, chosen)
        assertTrue("nativeBroadcastEventWithNamespace(RequestResult, App, {\"success\":true})" in engine())
        assertTrue("share/targetChosen" in events())
    }
}
