/*
 * Robolectric tests of SubscribeListActivity, run against a PushRelayServer on the local machine.
 * Each test starts from setUp, which resets the app's singletons, stores a login, starts the
 * server, builds the activity and refreshes it until the list holds two subscriptions. Tests click
 * rows, menu items or dialog buttons. They then drive the main looper through
 * TestSupport.waitUntil until the background requests land, and check both the adapter and the
 * server's account JSON. tearDown stops the server so the next setUp can bind its address again.
 */
package nl.fentaren.notifymydevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.notify.AppState;
import pushrelay.PushRelayServer;

@RunWith(RobolectricTestRunner.class)
public class SubscribeListActivityTest {
    private PushRelayServer server;
    private SubscribeListActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // Must run before storeLogin: newProcess nulls AppPrefs' static fields and initialises
        // AppPrefs again, which would wipe a login stored earlier.
        TestSupport.newProcess();
        TestSupport.storeLogin();
        // Started before the activity is built, so the refresh below has a server to reach.
        server = PushRelayServer.start();

        activity = Robolectric.buildActivity(SubscribeListActivity.class).setup().get();
        list = activity.findViewById(R.id.lvKeys);
        // The tests assume the account starts with exactly two subscriptions, with row 1 being
        // Weather.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 2);
        // A ListView makes no child rows until it is measured and laid out, and without them
        // getChildAt returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ServerApi.Subscription item(int position) {
        return (ServerApi.Subscription) list.getAdapter().getItem(position);
    }

    /**
     * Idling runs the pending fragment transaction, so the dialog fragment is attached before it
     * is looked up by tag.
     */
    private Dialog confirmDialog() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ConfirmDialog"))
                .requireDialog();
    }

    @Test
    public void tickingABoxChangesTheSubscriptionOnTheServer() throws Exception {
        list.getChildAt(0).findViewById(R.id.cbEnable).performClick();
        // Row 0 starts enabled, and the click clears it to 0; the wait lasts until the adapter's
        // item shows the change.
        TestSupport.waitUntil(() -> item(0).enable == 0);
        assertEquals(0, server.account(TestSupport.USER).getJSONArray("subscriptions")
                .getJSONObject(0).getInt("enable"));
    }

    @Test
    public void confirmingTheDeleteOfAPublicSubscriptionRemovesIt() throws Exception {
        list.getChildAt(1).findViewById(R.id.ivDelete).performClick();
        Dialog dialog = confirmDialog();
        // The confirm message ends with the application name of the row being deleted.
        assertTrue(((TextView) dialog.findViewById(R.id.msg)).getText().toString().endsWith(": Weather"));
        dialog.findViewById(R.id.confirm).performClick();
        // The count drops from 2 to 1 in the list, and the server's account must also be left with
        // one subscription.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, server.account(TestSupport.USER).getJSONArray("subscriptions").length());
    }

    @Test
    public void aRecycledRowKeepsNoDeleteOfItsFormerRow() {
        // Passing row 1's view as convertView for position 0 mimics recycling. Its delete button
        // must then open no confirm dialog.
        View recycled = list.getAdapter().getView(0, list.getChildAt(1), list);
        recycled.findViewById(R.id.ivDelete).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ConfirmDialog"));
    }

    @Test
    public void aTypedKeyFromTheScanScreenAddsASubscription() throws Exception {
        // The scan screen pre-fills its key field from AppState.status, as the assertion below
        // checks.
        AppState.getInstance().status = "PUB-LAST";
        shadowOf(activity).clickMenuItem(R.id.barcode);
        // The same intent is used to build ScanActivity and later to deliver its result, so the
        // activity matches the result to its request.
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, scanner).setup().get();
        EditText key = scan.findViewById(R.id.name);
        assertEquals("PUB-LAST", key.getText().toString());
        key.setText("PUB-TRAFFIC");
        scan.findViewById(R.id.addkey).performClick();
        assertTrue(scan.isFinishing());

        shadowOf(activity).receiveResult(scanner, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 3);
        // The new subscription is appended as the third row.
        assertEquals("Traffic", item(2).applicationName);
    }

    @Test
    public void anUnknownScannedCodeOffersToScanAgain() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.barcode);
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "PUB-UNKNOWN"));
        // The status takes the scanned code at once, before any background work finishes.
        assertEquals("PUB-UNKNOWN", AppState.getInstance().status);
        // The dialog appears only after the server has answered the request for the unknown key.
        TestSupport.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ConfirmDialog") != null);
        Dialog dialog = confirmDialog();
        TextView title = dialog.findViewById(android.R.id.title);
        assertEquals("Invalid code, try again?", title.getText().toString());
        assertTrue(title.isShown());
        assertEquals(activity.getColor(R.color.NMD_alert_title), title.getCurrentTextColor());
        dialog.findViewById(R.id.confirm).performClick();
        // Confirming starts ScanActivity for a result again.
        assertEquals(ScanActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
