/*
 * Main screen that lists received events in a fragment tagged eventlisttag. While resumed, it
 * listens for local UPDATE_LIST broadcasts and reloads the list on each one. onResume also reloads
 * once and, depending on the stored login state, sends the user to the login screen or, after a
 * fresh login, to the subscription list. The options menu opens other screens and handles log off,
 * which deletes the user's stored settings and events and returns to login.
 */
package nl.fentaren.notifymydevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.notify.AppPrefs;
import app.notify.DbAdapter;

public class EventListActivity extends AppCompatActivity {

    /**
     * Matches the UPDATE_LIST action; it is built in onCreate and registered in onResume.
     */
    IntentFilter filter;

    // We define a broadcast receiver to receive an intent from the listener service
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshEvents();
        }
    };

    /**
     * method called in order to order reload of service events
     */
    public void refreshEvents() {
        // The tag must match the one used in onCreate; before that transaction runs, the lookup
        // gives null and nothing happens.
        EventListFragment fragment = (EventListFragment) getSupportFragmentManager().findFragmentByTag("eventlisttag");
        if (fragment != null) {
            fragment.refreshEvents();
        }
    }

    /**
     * method called in order to order loading of service events
     */
    public void loadEvents() {
        // Does the same fragment refresh as refreshEvents; onResume calls this one.
        EventListFragment fragment = (EventListFragment) getSupportFragmentManager().findFragmentByTag("eventlisttag");
        if (fragment != null) {
            fragment.refreshEvents();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initializes the preferences singleton before onResume and the menu read from it.
        AppPrefs.getInstance().init(this);

        setContentView(R.layout.activity_eventlist);

        // Filter for the event list update broadcasts
        filter = new IntentFilter("UPDATE_LIST");

        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // it under the same tag.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.containerNotification, EventListFragment.newInstance(), "eventlisttag")
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_events, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.eventlist:
                // Already in home, so don't do something
                return true;

            case R.id.application_settings:
                intent = new Intent(this, SubscribeListActivity.class);
                startActivity(intent);
                return true;

            case R.id.general_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivityForResult(intent, 1);
                return true;

            case R.id.about:
                intent = new Intent(this, AboutActivity.class);
                startActivityForResult(intent, 1);
                return true;

            // Deletes this user's settings and events only when a login name is stored. It then
            // turns LED, vibrate and sound on and doorbell sound off, marks the login invalid,
            // clears the password and replaces this screen with the login screen.
            case R.id.logoff:
                DbAdapter dbAdapter = new DbAdapter(this);
                dbAdapter.open();

                String userName = AppPrefs.getInstance().getLoginName();

                if (!userName.isEmpty()) {
                    dbAdapter.deleteSettings(userName);
                    dbAdapter.deleteEvents(userName);
                }
                dbAdapter.close();

                AppPrefs.getInstance().setFreshLogin(true);

                AppPrefs.getInstance().setLed(true);
                AppPrefs.getInstance().setVibrate(true);
                AppPrefs.getInstance().setSound(true);
                AppPrefs.getInstance().setDoorbellSound(false);


                AppPrefs.getInstance().setLoginValid(false);
                AppPrefs.getInstance().setPassword("");

                intent = new Intent(this, LoginActivity.class);
                startActivityForResult(intent, 1);
                finish();
                return true;

            // Breaks instead of returning, so the superclass also receives this item after the
            // reload.
            case R.id.refresh:
                // Reload the events
                refreshEvents();
                break;

            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;

            case R.id.exit:
                finish();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Unregister since the activity is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Trigger the login screen if the login does not exists or is invalid
        if (!AppPrefs.getInstance().isLoginValid()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            // A fresh login is sent to the subscription list first; the flag is read here but not
            // cleared.
            if (AppPrefs.getInstance().isFreshLogin()) {
                Intent intent = new Intent(this, SubscribeListActivity.class);
                startActivity(intent);
            }
        }
        // Register the receiver to receive list updates.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // The receiver is unregistered while paused, so broadcasts sent then are missed; reloading
        // on each resume catches up.
        loadEvents();
    }
}
