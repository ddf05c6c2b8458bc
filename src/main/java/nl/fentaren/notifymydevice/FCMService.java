/*
 * Handles push messages. Each data message marks the event list for update, may post a
 * notification and broadcasts UPDATE_LIST so a resumed event list reloads. New push tokens are
 * stored as the registration id in AppPrefs.
 */
package nl.fentaren.notifymydevice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.notify.AppPrefs;

public class FCMService extends FirebaseMessagingService {

    private Handler handler;

    /**
     * Posts only when the stored login is valid. Every notification uses id 0, so a new one
     * replaces the previous one, and tapping it opens RegisterActivity. The doorbell preference
     * swaps the default channel for the doorbell channel.
     */
    private void showNotification(Context context, String appName, String title, String text) {

        AppPrefs.getInstance().init(context);
        int icon = R.drawable.nmd_icon_notify;
        if (AppPrefs.getInstance().isLoginValid()) {
            Notification.Builder builder = new Notification.Builder(context)
                    .setAutoCancel(true)
                    .setSmallIcon(icon)
                    .setContentTitle("Notify My Device: " + appName)
                    .setContentText(title + " : " + text)
                    .setChannelId(RegisterActivity.defaultChannelId);
            if (AppPrefs.getInstance().isDoorbellSoundEnabled()) {
                builder = builder.setChannelId(RegisterActivity.doorbellChannelId);
            }
            builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, RegisterActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(0, builder.build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // A missing title, text or applicationName key gives null, which the string concatenation
        // in showNotification prints as "null".
        Map<String, String> data = remoteMessage.getData();
        String title = data.get("title");
        String text = data.get("text");
        String applicationName = data.get("applicationName");

        // Preferences are initialized before use here and in onNewToken, because a message can
        // arrive while no activity is running.
        AppPrefs.getInstance().init(getApplicationContext());
        AppPrefs.getInstance().setUpdateEventList(true);

        showNotification(this, applicationName, title, text);

        Intent intent = new Intent("UPDATE_LIST");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        AppPrefs.getInstance().init(getApplicationContext());
        AppPrefs.getInstance().setRegId(token);
    }
}
