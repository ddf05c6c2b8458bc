/*
 * Tests the login screen against a push relay server started per test: good and refused
 * credentials, a server that does not answer, empty fields, and a stored login that logs in by
 * itself.
 */
package nl.fentaren.notifymydevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.notify.AppPrefs;
import app.notify.DbAdapter;
import pushrelay.PushRelayServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private Application app;
    private PushRelayServer server;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.newProcess();
        server = PushRelayServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fills name and password and clicks login; the outcome can arrive later, so callers wait on
     * finishing or a toast.
     */
    private LoginActivity loginWith(String name, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.name)).setText(name);
        ((EditText) activity.findViewById(R.id.passwd)).setText(password);
        activity.findViewById(R.id.blogin).performClick();
        return activity;
    }

    /**
     * Any name but "events" counts settings rows; cursor and adapter are closed on each call.
     */
    private int rows(String table) {
        DbAdapter db = new DbAdapter(app).open();
        Cursor cursor = "events".equals(table) ? db.getEvents(TestSupport.USER) : db.getSettings(TestSupport.USER);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    @Test
    public void goodCredentialsStoreTheAccountAndOpenTheEventList() throws Exception {
        LoginActivity activity = loginWith(TestSupport.USER, TestSupport.PASSWORD);
        // Finishing marks the end of the asynchronous login.
        TestSupport.waitUntil(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppPrefs.getInstance().isLoginValid());
        assertTrue(AppPrefs.getInstance().isFreshLogin());
        // A good login stores the account's two settings rows and three events locally.
        assertEquals(2, rows("settings"));
        assertEquals(3, rows("events"));
        // The device UUID in prefs must be the one the server recorded on the account.
        assertEquals(AppPrefs.getInstance().getUUID(),
                server.account(TestSupport.USER).getJSONObject("device").getString("UUID"));
    }

    @Test
    public void refusedLoginClearsThatLoginsRows() throws Exception {
        DbAdapter db = new DbAdapter(app).open();
        // A row for the same user that exists before login, so the check below proves a refused
        // login deletes it.
        db.insertEvent(TestSupport.USER, 7, "Old", "", "2026-01-01 00:00:00", "t", "s", "e");
        db.close();

        LoginActivity activity = loginWith(TestSupport.USER, "wrong");
        TestSupport.waitUntil(() -> ShadowToast.showedToast("Email or password invalid.\n Please try again."));
        assertEquals(0, rows("events"));
        assertFalse(AppPrefs.getInstance().isLoginValid());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noServerAnsweringRefusesTheLogin() throws Exception {
        // Stopped first so the login reaches nothing; the error toast is the same as for wrong
        // credentials.
        server.stop();
        LoginActivity activity = loginWith(TestSupport.USER, TestSupport.PASSWORD);
        TestSupport.waitUntil(() -> ShadowToast.showedToast("Email or password invalid.\n Please try again."));
        assertFalse(activity.isFinishing());
        // Restarted so tearDown has a running server to stop.
        server = PushRelayServer.start();
    }

    @Test
    public void emptyFieldsAreNamed() {
        // Checked without waiting, so these toasts must be shown during the click itself.
        loginWith("", "x");
        assertEquals("Email expected", ShadowToast.getTextOfLatestToast());
        loginWith(TestSupport.USER, "");
        assertEquals("Password expected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void validStoredLoginLogsInByItself() throws Exception {
        // With a valid stored login the screen logs in during setup, with no click.
        TestSupport.storeLogin();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.waitUntil(activity::isFinishing);
        assertEquals(3, rows("events"));
    }
}
