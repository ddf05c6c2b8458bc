/*
 * Follows one intent at a time: the activity is built and set up, any permission prompt is
 * answered, the main looper runs, the visible texts are printed, and the activity it started next
 * becomes the next intent, until there is none.
 */
package nl.fentaren.notifymydevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import pushrelay.PushRelayServer;

/**
 * Plays Android's launcher for the app, and no more; run by the README's start command, not by
 * the tests. It starts the push server stand-in, sends MAIN/LAUNCHER to the launcher activity,
 * grants the permissions asked for as a user would, starts each activity the app asks for in
 * turn, prints each screen and saves a picture of the last one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // The finally block stops the server even when a screen throws.
        PushRelayServer server = PushRelayServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = null;
            while (intent != null) {
                // The class comes from the intent's component name, and the intent itself is
                // passed so the screen sees its action and extras.
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup();
                activity = screen.get();
                ShadowActivity shadow = shadowOf(activity);
                // A non-null last request means the activity asked for permissions during setup.
                if (shadow.getLastRequestedPermission() != null) {
                    String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
                    shadowOf(app).grantPermissions(asked);
                    int[] granted = new int[asked.length];
                    Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                    // Taking the prompt from the started activities here also keeps it from being
                    // followed as a screen at the end of the loop; the answer carries names and
                    // results arrays of equal length, all granted.
                    shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK,
                            new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted));
                    // Runs the pause and resume callbacks again, as when the system's permission
                    // dialog closes.
                    screen.pause().resume();
                }
                // Three seconds of main-looper time let delayed posts run, such as the two-second
                // wait before the register screen opens login.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                StringBuilder texts = new StringBuilder();
                collectTexts(activity.getWindow().getDecorView(), texts);
                System.out.println("Screen " + activity.getClass().getSimpleName() + ":" + texts);
                // Null here ends the loop, leaving activity on the last screen reached.
                intent = shadow.getNextStartedActivity();
            }
            View root = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/last-screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the view tree depth first, adding each shown TextView as [text], or as [hint] when its
     * text is empty.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            texts.append(" [").append(text.getText().length() > 0 ? text.getText() : text.getHint()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
