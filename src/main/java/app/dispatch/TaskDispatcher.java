/*
 * Delivers every item in an ItemStore to an ItemListener, moving between two executors first.
 * start queues postDeliver on the plain executor, postDeliver queues deliverAll on the main-thread
 * executor, and deliverAll reads the store there. So getItems and every deliver call run on the
 * main-thread executor's thread, not on the caller of start.
 */
package app.dispatch;

import items.StoredItem;
import storage.ItemStore;
import threading.MainThreadExecutor;

import java.util.concurrent.Executor;

public class TaskDispatcher {

    private final Executor executor;

    private final ItemStore store;
    private final ItemListener listener;
    private final MainThreadExecutor mainExecutor;

    TaskDispatcher(Executor executor, ItemStore store, ItemListener listener,
                   MainThreadExecutor mainExecutor) {
        this.executor = executor;
        this.store = store;
        this.listener = listener;
        this.mainExecutor = mainExecutor;
    }

    public void start() {
        executor.execute(this::postDeliver);
    }

    private void postDeliver() {
        mainExecutor.execute(this::deliverAll);
    }

    private void deliverAll() {
        for (StoredItem item : store.getItems()) {
            // Each item is delivered with the fixed second argument 1.
            listener.deliver(item, 1);
        }
    }
}
