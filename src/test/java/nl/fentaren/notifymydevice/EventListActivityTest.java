/*
 * Drives the event list with a stored, valid login and a running push relay server per test:
 * loading, refreshing by swipe and by push message, opening an event, redirects by login state,
 * log-off and the time labels.
 */
package nl.fentaren.notifymydevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import app.notify.AppPrefs;
import app.notify.DbAdapter;
import pushrelay.PushRelayServer;

@RunWith(RobolectricTestRunner.class)
public class EventListActivityTest {
    private Application app;
    private PushRelayServer server;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.newProcess();
        TestSupport.storeLogin();
        // Cleared so the list shows itself instead of sending a fresh login on to subscriptions,
        // as the redirect test shows.
        AppPrefs.getInstance().setFreshLogin(false);
        server = PushRelayServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The adapter's items are the fragment's EventItem objects, so a cast gives the event id at a
     * list position.
     */
    private static EventListFragment.EventItem item(ListView list, int position) {
        return (EventListFragment.EventItem) list.getAdapter().getItem(position);
    }

    /**
     * Three is the number of events the list reaches for the test account at start; the wait
     * covers the asynchronous load.
     */
    private ListView openList() throws Exception {
        EventListActivity activity = Robolectric.buildActivity(EventListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvKeys);
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 3);
        return list;
    }

    private void serverGainsEvent() throws Exception {
        server.addEvent(TestSupport.USER, new JSONObject().put("id", 4).put("applicationName", "Front door")
                .put("applicationDescription", "Doorbell").put("stringTimeStamp", "2026-12-03 07:00:00")
                .put("source", "doorbell").put("title", "Ring").put("message", "Newspaper"));
    }

    @Test
    public void showsTheAccountsEventsNewestFirstAndASwipePullsNewOnes() throws Exception {
        ListView list = openList();
        assertEquals(3, item(list, 0).id);
        assertEquals(1, item(list, 2).id);
        // Loading the list clears the update flag.
        assertFalse(AppPrefs.getInstance().isUpdateEventList());
        // A ListView creates row views only in layout, so without measure and layout getChildAt(0)
        // would be null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Storm", ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());

        // Event id 4 exists only on the server until the refresh below pulls it in.
        serverGainsEvent();
        EventListFragment fragment = (EventListFragment) ((EventListActivity) list.getContext())
                .getSupportFragmentManager().findFragmentByTag("eventlisttag");
        // Called directly in place of the swipe gesture.
        fragment.onRefresh();
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals(4, item(list, 0).id);

        // With id 4 now on top, position 1 holds id 3, which the intent must carry under "id".
        list.performItemClick(null, 1, 1);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3, open.getIntExtra("id", 0));
    }

    @Test
    public void pushMessageReloadsTheOpenListFromTheServer() throws Exception {
        ListView list = openList();
        serverGainsEvent();
        // A push message with only a title must make the open list reload from the server, seen as
        // the count reaching 4.
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("title", "Ring")));
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 4);
    }

    @Test
    public void invalidLoginOpensLoginAndFreshLoginOpensSubscriptions() {
        AppPrefs.getInstance().setLoginValid(false);
        Robolectric.buildActivity(EventListActivity.class).setup();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        AppPrefs.getInstance().setLoginValid(true);
        // With a valid but fresh login and no pending update, the list opens the subscription
        // screen.
        AppPrefs.getInstance().setFreshLogin(true);
        AppPrefs.getInstance().setUpdateEventList(false);
        Robolectric.buildActivity(EventListActivity.class).setup();
        assertEquals(SubscribeListActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOffClearsTheLoginAndItsRows() throws Exception {
        ListView list = openList();
        EventListActivity activity = (EventListActivity) list.getContext();
        // The menu click goes through the activity's options handler; the rows are then read back
        // through a new adapter.
        shadowOf(activity).clickMenuItem(R.id.logoff);
        assertFalse(AppPrefs.getInstance().isLoginValid());
        DbAdapter db = new DbAdapter(app).open();
        assertEquals(0, db.getEvents(TestSupport.USER).getCount());
        db.close();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timeShowsTheClockTodayTheWeekdayThisWeekAndTheDateBefore() {
        // formatDate needs no context or items, so null and an empty list suffice.
        EventAdapter adapter = new EventAdapter(null, Collections.emptyList());
        // Inputs are written in UTC while expected labels use the default zone, so the checks hold
        // only if the adapter reads stored times as UTC.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long day = 24L * 60 * 60 * 1000;
        Date now = new Date();
        Date threeDaysAgo = new Date(now.getTime() - 3 * day);
        Date tenDaysAgo = new Date(now.getTime() - 10 * day);
        // Now gives the clock time, three days back the short weekday, ten days back the full
        // date, and text that does not parse comes back unchanged.
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(now), adapter.formatDate(utc.format(now)));
        assertEquals(new SimpleDateFormat("EE").format(threeDaysAgo), adapter.formatDate(utc.format(threeDaysAgo)));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tenDaysAgo), adapter.formatDate(utc.format(tenDaysAgo)));
        assertEquals("not a date", adapter.formatDate("not a date"));
    }
}
