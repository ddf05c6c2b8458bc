/*
 * Each test starts a new process with the test user as login name, builds one screen or the push
 * service, and checks what it shows or stores; the default time zone is saved and restored around
 * each test because the detail test changes it.
 */
package nl.fentaren.notifymydevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import app.notify.AppPrefs;
import app.notify.DbAdapter;

/** Event detail, settings, about and the push message handler. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Application app;
    /**
     * The JVM default zone before the test, restored in tearDown so later tests do not run in the
     * zone set below.
     */
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.newProcess();
        AppPrefs.getInstance().setLoginName(TestSupport.USER);
        zone = TimeZone.getDefault();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * These preference screens place a framework PreferenceFragment in android.R.id.content, so it
     * is looked up there after setup.
     */
    private PreferenceFragment preferences(Class<? extends android.app.Activity> screen) {
        android.app.Activity activity = Robolectric.buildActivity(screen).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void eventDetailShowsTheEventWithItsTimeInTheDevicesZone() {
        // This zone is two hours ahead of UTC at the stored time, so 12:00:00 read as UTC must
        // show as 14:00:00.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
        DbAdapter db = new DbAdapter(app).open();
        // Arguments in order: user, id, name, description, timestamp, title, source, message,
        // matching the fields checked below.
        db.insertEvent(TestSupport.USER, 5, "Front door", "Doorbell", "2026-07-01 12:00:00", "Ring", "doorbell", "Parcel");
        db.close();

        // The screen finds the event by the int extra "id", here 5.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(app, NotificationActivity.class).putExtra("id", 5)).setup().get();
        assertEquals("Front door", ((TextView) activity.findViewById(R.id.notfiy_name)).getText().toString());
        assertEquals("Doorbell", ((TextView) activity.findViewById(R.id.notfiy_description)).getText().toString());
        assertEquals("Ring", ((TextView) activity.findViewById(R.id.notify_title)).getText().toString());
        assertEquals("doorbell", ((TextView) activity.findViewById(R.id.notify_source)).getText().toString());
        assertEquals("Parcel", ((TextView) activity.findViewById(R.id.notify_msg)).getText().toString());
        assertEquals("2026-07-01 14:00:00", ((TextView) activity.findViewById(R.id.notify_date)).getText().toString());
    }

    @Test
    public void settingsShowTheLoginAndOpenTheSystemsNotificationSettings() {
        PreferenceFragment settings = preferences(SettingsActivity.class);
        // The summary shows the login name stored in setUp.
        assertEquals(TestSupport.USER, settings.findPreference("static_pref_login").getSummary().toString());

        ((CheckBoxPreference) settings.findPreference("checkbox_doorbellsound")).setChecked(false);
        assertFalse(AppPrefs.getInstance().isDoorbellSoundEnabled());

        Preference open = settings.findPreference("gotoSettings");
        // The click listener is called directly and must start the system's notification settings
        // for this package.
        open.getOnPreferenceClickListener().onPreferenceClick(open);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.getAction());
        assertEquals(app.getPackageName(), intent.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void aboutShowsTheVersionAndTheDeviceUuid() {
        AppPrefs.getInstance().setUUID("uuid-of-this-device");
        PreferenceFragment about = preferences(AboutActivity.class);
        // The summary is the version name, then the version code in spaced brackets.
        assertEquals("1.0 ( 1 )", about.findPreference("static_pref_version").getSummary().toString());
        assertEquals("uuid-of-this-device", about.findPreference("static_pref_UUID").getSummary().toString());
    }

    @Test
    public void pushMessageRaisesTheFlagNotifiesAndAsksTheListToReload() {
        AppPrefs.getInstance().setLoginValid(true);
        AppPrefs.getInstance().setUpdateEventList(false);
        AppPrefs.getInstance().setDoorbellSound(true);
        // A one-element array lets the anonymous receiver record the broadcast, since a captured
        // local variable must stay effectively final.
        boolean[] reload = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reload[0] = true;
            }
        }, new IntentFilter("UPDATE_LIST"));

        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("title", "Ring");
        data.put("text", "Someone rang");
        data.put("applicationName", "Front door");
        service.onMessageReceived(new RemoteMessage(data));
        // Idling the main looper runs what the service posted, such as the local broadcast
        // delivery, before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppPrefs.getInstance().isUpdateEventList());
        assertTrue(reload[0]);
        // With the doorbell sound enabled, the notification with id 0 must be on the doorbell
        // channel.
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals(RegisterActivity.doorbellChannelId, posted.getChannelId());
        assertEquals("Notify My Device: Front door", shadowOf(posted).getContentTitle().toString());
        // Content text joins title and text with " : ".
        assertEquals("Ring : Someone rang", shadowOf(posted).getContentText().toString());

        // A new push token replaces the stored registration id.
        service.onNewToken("token-from-the-push-service");
        assertEquals("token-from-the-push-service", AppPrefs.getInstance().getRegId());
    }
}
