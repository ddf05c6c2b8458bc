/*
 * Checks that a started TaskDispatcher hands each stored item to the listener with count 1, in
 * store order, on the main thread, and not inside start itself.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import items.StoredItem;
import storage.ItemStore;
import threading.MainThreadExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskDispatcherTest {

    @Test
    public void deliversEveryStoredItemOnceWithOneInStoreOrderOnTheMainThread() {
        List<StoredItem> items = Arrays.asList(new StoredItem(), new StoredItem(), new StoredItem());
        List<StoredItem> delivered = new ArrayList<>();
        // Runnable::run runs its tasks at once on the calling thread, while MainThreadExecutor
        // posts them to the main looper.
        TaskDispatcher dispatcher = new TaskDispatcher(Runnable::run, new ItemStore(items), (item, count) -> {
            assertEquals(1, count);
            assertTrue(Looper.getMainLooper().isCurrentThread());
            delivered.add(item);
        }, new MainThreadExecutor());

        dispatcher.start();
        assertTrue(delivered.isEmpty());
        // Robolectric holds posted tasks until the main looper is idled, so the deliveries happen
        // here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(items, delivered);
    }
}
