/*
 * Startup screen that creates notification channels, checks runtime permissions and, once those
 * are granted and the network is up, gets an FCM token and routes onward. onResume drives the
 * flow. It starts ensurePlayServices, which on success calls fetchFcmToken. That passes the token
 * to onTokenResult, which stores it in AppPrefs and opens EventListActivity or LoginActivity.
 * onResume also sets enableGcm, which onTokenResult reads later. It records the device id and app
 * version, and flags an event list update when the version changes.
 */
package nl.fentaren.notifymydevice;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.notify.AppPrefs;
import app.notify.DeviceId;
import app.notify.NetworkUtil;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Ids of the two channels. Once a channel exists, Android keeps its user-facing sound and
     * vibration settings even if it is recreated with new values.
     */
    public static String defaultChannelId = "nl.fentaren.notifymydevice.notifications.default";
    public static String doorbellChannelId = "nl.fentaren.notifymydevice.notifications.doorbell";
    /**
     * Set in onCreate according to the SDK level, and checked in each onResume.
     */
    PermissionChecker.PermissionInfo[] permissions;
    /**
     * Boxed and null until onResume assigns it. The task listeners that reach onTokenResult run
     * later on the main thread, after that assignment.
     */
    private Boolean enableGcm;

    /**
     * When task.isSuccessful() is false, this calls onTokenResult(false, ""), which does nothing, so this
     * screen stays open.
     */
    private void ensurePlayServices() {
        // The listener is bound to this activity, so it is dropped if the activity stops first.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    fetchFcmToken();
                } else {
                    onTokenResult(false, "");
                }
            }
        });
    }

    /**
     * Both channels share importance, light color and vibration pattern. The doorbell channel adds
     * a custom sound from a raw resource. The method runs on every onCreate, and re-creating an
     * existing id only updates its name and description.
     */
    private void createNotificationChannels(){
        String name = getString(R.string.default_channel_name);
        String description = getString(R.string.default_channel_description);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel defaultChannel = new NotificationChannel(defaultChannelId, name, importance);
        defaultChannel.setDescription(description);

        defaultChannel.setLightColor(Color.YELLOW);


        // Durations in milliseconds: a 300 ms wait, then alternating vibrate and pause periods.
        long[] vibration = { 300, 500, 200, 200, 200, 200, 200 };
        defaultChannel.setVibrationPattern(vibration);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(defaultChannel);
        }


        name = getString(R.string.doorbell_channel_name);
        description = getString(R.string.doorbell_channel_description);

        NotificationChannel doorbellChannel = new NotificationChannel(doorbellChannelId, name, importance);
        doorbellChannel.setDescription(description);

        doorbellChannel.setLightColor(Color.YELLOW);

        doorbellChannel.setVibrationPattern(vibration);

        // An android.resource URI that addresses the sound by package name and numeric resource
        // id.
        Uri sound = Uri.parse("android.resource://"+getApplicationContext().getPackageName()+"/" + R.raw.doorbell);

        doorbellChannel.setSound(sound, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build());

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(doorbellChannel);
        }
    }

    /**
     * Failure does nothing, so the screen stays as it is. When enableGcm is false, login opens at
     * once, without the delay.
     */
    private void onTokenResult(boolean success, String token) {
        if (success) {
            AppPrefs.getInstance().setRegId(token);
            if (enableGcm) {
                navigateAfterDelay();
            } else {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            }
        }
    }

    /**
     * The app's own package is always installed, so the checked exception is only wrapped.
     */
    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void fetchFcmToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // On failure it falls back to the stored registration id. The error toast appears
                // only when none is stored.
                if (!task.isSuccessful()) {
                    Log.w("RegisterActivity", "getInstanceId failed", task.getException());
                    String saved = AppPrefs.getInstance().getRegId();
                    if (saved.equals("")) {
                        Toast toast = Toast.makeText(RegisterActivity.this, "An error has occurred, try again later. Be sure background data for Google Play Services is enabled!", Toast.LENGTH_LONG);
                        toast.show();
                        onTokenResult(false, "");
                    } else {
                        onTokenResult(true, saved);
                    }
                    return;
                }
                String token = task.getResult();
                onTokenResult(true, token);
            }
        });
    }

    /**
     * Waits 500 ms before opening the event list when the login is valid, otherwise 2000 ms before
     * opening login. finish() removes this screen from the back stack.
     */
    void navigateAfterDelay() {
        if (AppPrefs.getInstance().isLoginValid()) {
            // The Handler is bound to the current thread's looper, which here is the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(RegisterActivity.this, EventListActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 500);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 2000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createNotificationChannels();
        // POST_NOTIFICATIONS is a runtime permission only from API 33 onward, so older devices
        // check only the camera.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
            permissions = new PermissionChecker.PermissionInfo[]{
                    new PermissionChecker.PermissionInfo(Manifest.permission.CAMERA, "Only used to scan a QR code"),
                    new PermissionChecker.PermissionInfo(Manifest.permission.POST_NOTIFICATIONS, "Used to send notifications")
            };
        }
        else {
            permissions = new PermissionChecker.PermissionInfo[]{
                    new PermissionChecker.PermissionInfo(Manifest.permission.CAMERA, "Only used to scan a QR code")
            };
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions, int[] grantResults) {
        // Passes the permission answer to the shared PermissionChecker.
        PermissionChecker.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        PermissionChecker permissionChecker = PermissionChecker.getInstance(this);
        // If either check fails, nothing below runs during this resume. The steps are tried again
        // on the next onResume.
        if(permissionChecker.checkPermissions(permissions) && NetworkUtil.isConnected(this)){
            // The token listeners fire only after onResume returns, so the enableGcm and AppPrefs
            // setup below is complete before onTokenResult uses them.
            ensurePlayServices();

            Bundle extras = getIntent().getExtras();
            // Defaults to true. An EnableGCM extra of false skips the layout and sends the user to
            // login once the token arrives.
            enableGcm = true;
            if (extras != null) {
                if (extras.containsKey("EnableGCM")) {
                    enableGcm = extras.getBoolean("EnableGCM", false);
                }
            }
            if (enableGcm) {
                setContentView(R.layout.activity_register);
            }
            AppPrefs.getInstance().init(this);
            String uuid;
            try {
                uuid = DeviceId.getDeviceId(getApplicationContext());
                AppPrefs.getInstance().setUUID(uuid);

            } catch (IOException e) {
                // A failure to read the device id becomes an unchecked exception and crashes the
                // activity.
                throw new RuntimeException(e);
            }


            // Compares against the version saved last time, and flags the event list for update
            // when they differ.
            if (AppPrefs.getInstance().getAppVersion()!=getVersionCode(this)) {
                AppPrefs.getInstance().setUpdateEventList(true);
            }
            AppPrefs.getInstance().setAppVersion(getVersionCode(this));
        }
    }
}
