/*
 * Tests the screen opened by the launcher: with permissions it creates notification channels,
 * stores device id, app version and push token, then opens login after two seconds; without them
 * it prompts and reacts to denial; no network and a version change are covered too.
 */
package nl.fentaren.notifymydevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.notify.AppPrefs;
import app.notify.DeviceId;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    /**
     * The permissions the screen asks for together; the denial answer lists them in this order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS};
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.newProcess();
    }

    /**
     * Builds the screen with a MAIN/LAUNCHER intent, as a start from the home screen, and runs it
     * through setup.
     */
    private ActivityController<RegisterActivity> launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, RegisterActivity.class);
        return Robolectric.buildActivity(RegisterActivity.class, main).setup();
    }

    @Test
    public void launchPreparesTheDeviceAndOpensLoginAfterTwoSeconds() throws Exception {
        // Granted beforehand so no permission prompt interrupts the start.
        shadowOf(app).grantPermissions(PERMISSIONS);
        RegisterActivity activity = launch().get();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertTrue(manager.getNotificationChannel(RegisterActivity.defaultChannelId) != null);
        // The doorbell channel's sound URI ends in the raw resource's id.
        assertTrue(manager.getNotificationChannel(RegisterActivity.doorbellChannelId).getSound().toString()
                .endsWith("/" + R.raw.doorbell));
        assertEquals(DeviceId.getDeviceId(app), AppPrefs.getInstance().getUUID());
        assertEquals(1, AppPrefs.getInstance().getAppVersion());
        assertFalse(AppPrefs.getInstance().getRegId().isEmpty());

        // After 1999 ms nothing is started; one more millisecond reaches the two-second delay and
        // login opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Answers the permission prompt as Android does, with every permission denied. */
    private void deny(RegisterActivity activity) {
        // The prompt is the activity started for a result, and answering with that same intent
        // routes the result back to the screen.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, answer);
    }

    @Test
    public void deniedPermissionAsksWithRationaleOrGivesUp() {
        RegisterActivity activity = launch().get();
        // With rationale allowed for the camera, a denial brings an explanation dialog; its
        // positive button closes it and leaves the screen running.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        deny(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // Without rationale, a second denial gives the settings toast and finishes the screen.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        deny(activity);
        assertEquals("Go to settings and enable permissions", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecreatedScreenAsksForPermissionsAndGetsTheAnswer() {
        // Recreating before answering checks that the new instance still receives the prompt's
        // result and finishes on the denial.
        RegisterActivity activity = launch().recreate().get();
        deny(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noNetworkShowsADialogThatFinishesTheScreen() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // No active network makes the screen show a dialog instead of preparing the device, so no
        // UUID is stored.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        RegisterActivity activity = launch().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        ok.performClick();
        assertTrue(activity.isFinishing());
        assertTrue(AppPrefs.getInstance().getUUID().isEmpty());
    }

    @Test
    public void newAppVersionSetsTheUpdateFlagOnce() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // A stored version 0 differs from the current version 1, so the first launch sets the
        // update flag and stores 1; the second launch finds the versions equal and leaves the
        // cleared flag alone.
        AppPrefs.getInstance().setAppVersion(0);
        AppPrefs.getInstance().setUpdateEventList(false);
        launch();
        assertTrue(AppPrefs.getInstance().isUpdateEventList());

        AppPrefs.getInstance().setUpdateEventList(false);
        launch();
        assertFalse(AppPrefs.getInstance().isUpdateEventList());
    }
}
