package nl.fentaren.notifymydevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import app.notify.AppPrefs;
import app.notify.AppState;
import app.notify.DatabaseHolder;

/** Helpers shared by the app's tests. */
final class TestSupport {
    static final String USER = "anna@example.org";
    static final String PASSWORD = "doorbell42";

    private TestSupport() {
    }

    /** Robolectric keeps one class loader across tests, so the app's singletons start anew here,
     * as in a new process; AppPrefs is then initialised, as the launch does. */
    static Application newProcess() throws Exception {
        for (Class<?> type : new Class<?>[] {AppPrefs.class, AppState.class, DatabaseHolder.class,
                PermissionChecker.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        AppPrefs.getInstance().init(app);
        return app;
    }

    /** Stores a valid login of the stand-in server's account. */
    static void storeLogin() {
        AppPrefs.getInstance().setLoginName(USER);
        AppPrefs.getInstance().setPassword(PASSWORD);
        AppPrefs.getInstance().setLoginValid(true);
    }

    /** Runs the main looper until the condition holds; AsyncTasks run on real threads. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
