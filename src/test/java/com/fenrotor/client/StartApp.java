/*
 * Runs the app's start by hand and captures what it shows. It builds the launcher intent, or a
 * push notification's tap intent, and creates the activity from it. It idles the main looper,
 * prints the visible view tree and renders it to a PNG. It then calls bootstrapTheApp and the
 * engine's callbacks in their usual order, waits for the asset thread, idles and captures again.
 * The renderer paints only colour backgrounds, surfaces, progress bars and text, so the pictures
 * are approximations.
 */
package com.fenrotor.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.fenrotor.client.startup.MainGameActivity;
import com.fenrotor.client.startup.NativeHelper;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wj.PushMessageDispatcher;

/**
 * The start command (README), not a test of a job: starts the app the way a user does, under
 * Robolectric as its host, plays the engine's usual opening, then prints what the screen shows and
 * saves a picture of it as target/start-screenshot.png (target/start-launch.png: the screen at launch). -Dstart.flags=FILE gives the flags JSON
 * (default: start-flags.json); -Dstart.push=JSON launches from a push notification with that payload.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The system creates the manifest's providers at process start; Robolectric leaves it to us.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.fenrotor.client.androidx-startup");
        // The launch intent is resolved from the manifest's launcher entry, as a tap on the app
        // icon resolves it.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String push = System.getProperty("start.push");
        // A push payload replaces the launcher intent with the posted notification's tap intent,
        // so the launch follows the push route.
        if (push != null) {
            intent = tapOfNotification(context, new JSONObject(push));
        }
        System.out.println("launch: " + intent + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Both routes must name MainGameActivity, or this cast throws.
        MainGameActivity activity = (MainGameActivity) Robolectric.buildActivity(activityClass, intent).setup().get();
        // Runs the work the activity posted during setup before the tree is printed.
        idle();
        print("after launch", activity);
        save(activity, "target/start-launch.png");

        // The engine's opening, as the engine calls the app.
        NativeHelper engine = activity.getNativeHelper();
        // Bootstrap comes before the callbacks. The flags JSON is handed over as UTF-8 bytes in a
        // ByteBuffer, which is the form the engine's callback takes.
        activity.bootstrapTheApp();
        engine.gameActivity_onFlagsLoaded(ByteBuffer.wrap(flags().getBytes(StandardCharsets.UTF_8)));
        engine.gameActivity_onEngineInitialized();
        engine.gameActivity_onAppReady("Push");
        engine.gameActivity_onHomePageLoaded();
        engine.gameActivity_onHomePageInteractive();
        Thread.sleep(500); // the asset unpack runs on its own thread
        idle();
        print("after the engine's opening", activity);
        save(activity, "target/start-screenshot.png");
    }

    private static void save(Activity activity, String path) throws Exception {
        File png = new File(path);
        // The image has the decor view's size after layout.
        ImageIO.write(render(activity.getWindow().getDecorView()), "png", png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** Shows the notification the payload describes, as the app does, and returns its tap intent. */
    private static Intent tapOfNotification(Context context, JSONObject payload) throws Exception {
        // Copies each top-level payload key into the string map that the dispatcher takes.
        Map<String, String> data = new HashMap<>();
        for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, payload.getString(key));
        }
        new PushMessageDispatcher().dispatch(context, data);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Takes the first posted notification. The dispatcher must have posted at least one, or
        // get(0) throws.
        return shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
    }

    private static String flags() throws Exception {
        // The file named by the property is used first. Otherwise the default is read from the
        // test classpath.
        String file = System.getProperty("start.flags");
        return file != null ? new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)
                : new String(StartApp.class.getResourceAsStream("/start-flags.json").readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String when, MainGameActivity activity) {
        System.out.println("== screen " + when + " (" + activity.getClass().getSimpleName() + ", "
                + activity.getLifecycle().getCurrentState() + ")");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // Views that are not visible are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Generated ids have a zero top byte and no entry name, so looking one up would throw.
        if (view.getId() != View.NO_ID && view.getId() >>> 24 != 0) { // a resource id, not a generated one
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        // The size is the laid-out size in pixels; it stays 0x0 if layout never ran.
        line.append(" ").append(view.getWidth()).append("x").append(view.getHeight());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /** Paints each visible view: its colour, a surface black, a loading bar, and its text. */
    private static BufferedImage render(View screen) throws Exception {
        // BufferedImage rejects a zero width or height, which an unlaid-out screen would give, so
        // both are raised to at least 1.
        BufferedImage image = new BufferedImage(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The font path is relative to the working directory, so the run must start from the
        // module directory.
        g.setFont(Font.createFont(Font.TRUETYPE_FONT, new File("src/main/assets/SourceSansPro-Regular.ttf"))
                .deriveFont(14f));
        paint(screen, g, 0, 0);
        g.dispose();
        return image;
    }

    private static void paint(View view, Graphics2D g, int x, int y) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // View positions are relative to the parent, so the offsets add up. A child at left 5
        // inside a parent at 10 is drawn at 15.
        int left = x + view.getLeft();
        int top = y + view.getTop();
        // Only plain colour backgrounds are painted, with their alpha kept.
        if (view.getBackground() instanceof ColorDrawable) {
            g.setColor(new Color(((ColorDrawable) view.getBackground()).getColor(), true));
            g.fillRect(left, top, view.getWidth(), view.getHeight());
        }
        if (view instanceof SurfaceView) {
            g.setColor(Color.BLACK);
            g.fillRect(left, top, view.getWidth(), view.getHeight());
        } else if (view instanceof ProgressBar) {
            g.setColor(Color.GRAY);
            // A 4-pixel bar centred vertically, with the first third shown as filled whatever the
            // actual progress.
            g.fillRect(left, top + view.getHeight() / 2 - 2, view.getWidth(), 4);
            g.setColor(Color.WHITE);
            g.fillRect(left, top + view.getHeight() / 2 - 2, view.getWidth() / 3, 4);
        } else if (view instanceof TextView) {
            g.setColor(new Color(((TextView) view).getCurrentTextColor(), true));
            // The baseline at half the height plus 5 roughly centres a line of the 14-point font.
            g.drawString(((TextView) view).getText().toString(), left + view.getPaddingLeft(),
                    top + view.getHeight() / 2 + 5);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The parent's scroll is subtracted, so scrolled content moves by that amount.
                paint(group.getChildAt(i), g, left - view.getScrollX(), top - view.getScrollY());
            }
        }
    }
}
